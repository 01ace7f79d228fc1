package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio214631$19 implements Runnable {

    final Audio214631 activity;

    Audio214631$19(Audio214631 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
