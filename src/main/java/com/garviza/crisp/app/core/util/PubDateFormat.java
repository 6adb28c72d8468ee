/*
 * Formats publication dates through DateUtils, always showing date and year; the two public
 * methods differ only in the extra flags they pass.
 */
package com.garviza.crisp.app.core.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * An item's publication date in the device's locale; a null date gives "".
 */
public class PubDateFormat {
    /** Abbreviated, e.g. "Mar 5, 2024". */
    public static String format(Context context, Date date) {
        return formatDate(context, date, DateUtils.FORMAT_ABBREV_ALL);
    }

    /** In full, e.g. "March 5, 2024". */
    public static String formatForAccessibility(Context context, Date date) {
        return formatDate(context, date, 0);
    }

    /**
     * flags is ORed in, so 0 leaves the month spelled out and FORMAT_ABBREV_ALL shortens it.
     */
    private static String formatDate(Context context, Date date, int flags) {
        if (date == null) {
            return "";
        }
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | flags);
    }
}
