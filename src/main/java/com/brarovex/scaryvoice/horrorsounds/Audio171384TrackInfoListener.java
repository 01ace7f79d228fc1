/*
 * Callback that, once a TrackInfo lookup finishes, removes the progress dialog and fills the
 * activity's track-info fields. The title and description come from the AudioItem, and the artist,
 * album and year come from the result. It then refreshes the views and shows the track-info
 * dialog.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio171384TrackInfoListener implements TrackInfoCallback {
    final Audio171384 outer;
    final AudioItem item;

    Audio171384TrackInfoListener(Audio171384 instance, AudioItem audioItem) {
        outer = instance;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo result) {
        outer.removeDialog(Audio171384.PROGRESS_DIALOG_TRACK_INFO);
        Audio171384.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views never receive null text.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio171384.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Here prepareTrackInfo runs only after the fields are written and the views updated, just
        // before the dialog is shown.
        Audio171384.prepareTrackInfo(outer);
        outer.showDialog(Audio171384.DIALOG_TRACK_INFO);
    }
}
