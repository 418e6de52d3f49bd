package com.zensator.mcbruninho.vocemeconquistou;

import java.util.Locale;

/** Writes a track position as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Partial seconds are dropped, so 3725999 gives 1:02:05 and 65000 gives 1:05, always with
        // ASCII digits.
        int seconds = millis / 1000;

        return seconds < 3600
                ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
