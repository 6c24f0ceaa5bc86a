/*
 * Turns millisecond positions into short "m:ss" labels; stateless, with a fixed locale so the
 * digits never change.
 */
package com.lantavel.katyperry;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15". */
    public static String format(int ms) {
        // Truncates, so 1999 ms shows as "0:01".
        int seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3600000 ms gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
