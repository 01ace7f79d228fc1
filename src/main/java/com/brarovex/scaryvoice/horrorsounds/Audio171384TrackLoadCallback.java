/*
 * Listener for a RemoteTrackInfoTask. A loaded TrackInfo2 is handed with the item to the
 * activity's showTrackInfo. A load error only records the failing url in lastBadUrl for some codes
 * and shows nothing.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio171384TrackLoadCallback implements RemoteTrackInfoTask.CallbackListener {
    /**
     * The activity to notify, and the item that the loaded info belongs to.
     */
    final Audio171384 outer; 	final AudioItem item;

    Audio171384TrackLoadCallback(Audio171384 instance, AudioItem audioItem) {
        outer = instance;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded( TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError( String url, int errorCode) {
        // Codes -1 and -3 keep the url in lastBadUrl; -2 and any other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
            case -2:
                break;
        }
    }
}
