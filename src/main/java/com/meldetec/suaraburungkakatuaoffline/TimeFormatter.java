package com.meldetec.suaraburungkakatuaoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, for example 75000 as 1:15. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
