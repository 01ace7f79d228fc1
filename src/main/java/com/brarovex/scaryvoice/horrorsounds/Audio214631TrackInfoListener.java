/*
 * TrackInfoCallback that turns a lookup result for one AudioItem into the contents of
 * Audio214631's track info dialog. It sets the same trackInfo fields as
 * Audio214631ShowTrackInfoTask, so the two paths give the same dialog apart from artist, album and
 * year. Unlike that task, it calls prepareDialogState only after showingTrackInfo is set.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio214631TrackInfoListener implements TrackInfoCallback {

    final Audio214631 activity;
    final AudioItem audioItem;

    Audio214631TrackInfoListener(Audio214631 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * This closes the progress dialog and fills the track fields from trackInfo. With a null trackInfo
     * the artist, album and year are blank. The activity is marked ready only after the display is
     * updated, then the track info dialog opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio214631.DIALOG_GET_TRACK_INFO);
        Audio214631.resetTrackState(activity);
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is blank on this path whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio214631.updateTrackDisplay(activity);
        activity.showingTrackInfo = true;
        Audio214631.prepareDialogState(activity);
        activity.showDialog(Audio214631.DIALOG_TRACK_INFO);
    }
}
