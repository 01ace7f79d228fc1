/*
 * Runnable that opens Audio214631's track info dialog for one AudioItem when no looked-up data is
 * used. It closes DIALOG_GET_TRACK_INFO, clears and prepares the activity's track state, and
 * copies the item's text into the six trackInfo fields. It then updates the display and shows
 * DIALOG_TRACK_INFO.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio214631ShowTrackInfoTask implements Runnable {

    final Audio214631 activity;
    final AudioItem audioItem;

    Audio214631ShowTrackInfoTask(Audio214631 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * This is the path with no track info: every text field is blank and only the title and
     * description come from audioItem. Here the dialog state is prepared before the fields are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio214631.DIALOG_GET_TRACK_INFO);
        Audio214631.resetTrackState(activity);
        Audio214631.prepareDialogState(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio214631.updateTrackDisplay(activity);
        // The flag is set before showDialog, so it already holds by the time the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio214631.DIALOG_TRACK_INFO);
    }
}
