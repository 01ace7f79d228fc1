package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio171384$19 implements Runnable {
    final Audio171384 outer;

    Audio171384$19(Audio171384 altInfo) {
        outer = altInfo;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
