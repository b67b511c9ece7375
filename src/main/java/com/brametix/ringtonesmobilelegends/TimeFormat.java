/*
 * Turns milliseconds into minutes and seconds by truncating: 125999 ms is 125 s and prints "2:05",
 * and Locale.US keeps the digits ASCII.
 */
package com.brametix.ringtonesmobilelegends;

import java.util.Locale;

/** Formats a playback time for the time views. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss" (minutes unbounded); zero or less is "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
