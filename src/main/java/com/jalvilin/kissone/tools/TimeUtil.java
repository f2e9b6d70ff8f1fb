package com.jalvilin.kissone.tools;

import java.util.Locale;

public class TimeUtil {

    /**
     * Seconds as "mm:ss", e.g. 75 gives "01:15"; minutes go past 59 rather than adding hours.
     */
    public static String timeStringByDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
