/*
 * Runnable that removes the progress dialog and fills an Audio171384's track-info fields from an
 * AudioItem alone. Only the title and description come from the item, and the artist, album, year
 * and shoutcast text are left blank. It then refreshes the views, raises showingTrackInfo and
 * shows the track-info dialog.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio171384ShowTrackInfoTask implements Runnable {
    /**
     * The activity whose fields are written, and the item that supplies the title and description.
     */
    final Audio171384 outer; 	final AudioItem item;

    Audio171384ShowTrackInfoTask(Audio171384 instance, AudioItem audioItem) {
        outer = instance;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as a null result in Audio171384TrackInfoListener, but prepareTrackInfo runs before the
        // fields are set.
        outer.removeDialog(Audio171384.PROGRESS_DIALOG_TRACK_INFO);
        Audio171384.resetTrackInfo(outer);
        Audio171384.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio171384.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio171384.DIALOG_TRACK_INFO);
    }
}
