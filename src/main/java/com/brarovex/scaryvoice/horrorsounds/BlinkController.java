/*
 * Calls the given Runnable on the main thread every 500 ms between start and stop; the first call
 * comes 500 ms after start, not at once.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main looper while started. */
public class BlinkController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself after each tick, so the cycle keeps going until stop removes the
            // pending post.
            handler.postDelayed(this, 500);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already started. */
    public void start() {
        if (running) return;
        running = true;
        // The running flag keeps a second start from posting a second loop, which would double the
        // tick rate.
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
