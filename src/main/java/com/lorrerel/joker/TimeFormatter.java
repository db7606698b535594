/*
 * Formats milliseconds as minutes and seconds.
 */
package com.lorrerel.joker;

import java.util.Locale;

/**
 * Formats track times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds
     * @return the time as minutes and seconds, "m:ss"
     */
    static String format(int ms) {
        // The fraction is dropped: 125400 gives 125 seconds, shown as 2:05. Minutes have no cap,
        // so 3600000 gives 60:00.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
