/*
 * Runnable that closes the DIALOG_GET_TRACK_INFO progress dialog and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio214631TrackInfoFailedTask implements Runnable {

    final Audio214631 activity;

    Audio214631TrackInfoFailedTask(Audio214631 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio214631.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
