/*
 * Listener for one RemoteTrackInfoTask run on a captured AudioItem. A loaded TrackInfo2 goes, with
 * that item, to the activity's showTrackInfo. Some load errors leave the failing url in
 * lastBadUrl.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio214631TrackLoadCallback implements RemoteTrackInfoTask.CallbackListener {

    final Audio214631 activity;
    final AudioItem audioItem;

    Audio214631TrackLoadCallback(Audio214631 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo2) {
        activity.showTrackInfo(audioItem, trackInfo2);
    }

    /**
     * Only codes -3 and -1 record the url for the activity. Other codes are dropped.
     */
    @Override
    public final void onLoadError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // This is the last statement of the switch, so nothing falls through past it.
                activity.lastBadUrl = url;
        }
    }
}
