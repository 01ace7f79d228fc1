package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio171384TrackInfoFailedTask implements Runnable {
    final Audio171384 outer;

    Audio171384TrackInfoFailedTask(Audio171384 instance) {
        outer = instance;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio171384.PROGRESS_DIALOG_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
