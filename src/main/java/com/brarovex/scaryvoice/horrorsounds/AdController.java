package com.brarovex.scaryvoice.horrorsounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: this build has no ad network, so the ad container stays hidden.
 */
final class AdController {
    private static WeakReference<LinearLayout> containerReference = new WeakReference<LinearLayout>(null);

    private AdController() {
    }

    /** Keeps the screen's ad container (may be null) and hides it. */
    static void attach(Activity activity, LinearLayout container) {
        containerReference = new WeakReference<LinearLayout>(container);
        refresh();
    }

    /** Hides the kept container again if it still exists. */
    static void refresh() {
        LinearLayout container = containerReference.get();

        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
