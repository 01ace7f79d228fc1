/*
 * Turns a millisecond count into a clock-style string for playback positions.
 */
package com.brarovex.scaryvoice.horrorsounds;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormatter {

    /** @return "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less */
    public static String format(int ms) {
        // Partial seconds are dropped: 59,999 ms gives "0:59". 3,725,000 ms gives 3725 s, which is
        // 1 h, 2 min and 5 s, shown as "1:02:05".
        int seconds = ms > 0 ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
