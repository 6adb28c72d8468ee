/*
 * Turns millisecond counts into clock text for display, and into whole-minute text from string
 * resources for screen readers.
 */
package com.garviza.crisp.app.core.util;

import android.content.Context;

import com.garviza.crisp.app.R;

import java.util.Locale;

/**
 * Formats durations and positions given in milliseconds; negative values count as 0.
 */
public class DurationFormat {
    /**
     * "m:ss" under an hour, else "h:mm:ss", e.g. 65000 gives "1:05" and 3725000 "1:02:05".
     */
    public static String format(int ms) {
        // Integer division drops leftover milliseconds, so 1999 gives "0:01" and 3599999 gives
        // "59:59"; Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Whole minutes, e.g. "1 hours 2 minutes" for 3725000, "2 minutes" for 125000.
     */
    public static String formatForAccessibility(Context context, int ms) {
        // Truncated like format: 119999 counts as 1 minute, and anything under 60000 as 0.
        int minutes = Math.max(ms, 0) / 60000;
        if (minutes >= 60) {
            return context.getString(R.string.duration_hours_minutes, minutes / 60, minutes % 60);
        }
        return context.getString(R.string.duration_minutes, minutes);
    }
}
