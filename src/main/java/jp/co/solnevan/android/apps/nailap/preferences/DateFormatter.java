package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats the server's times (seconds since the epoch) in the user's date settings.
 */
public final class DateFormatter {

    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    public DateFormatter(Context context) {
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /** The date alone. */
    public String format(long seconds) {
        return dateFormat.format(new Date(seconds * 1000L));
    }

    /** The date and the time of day. */
    public String formatTime(long seconds) {
        Date date = new Date(seconds * 1000L);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
