package com.eldaren.email.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting for the ActiveSync commands.
 */
public class DateUtils2 {
    private DateUtils2() {
    }

    /**
     * A time as the extended ISO 8601 UTC date-time that ActiveSync writes for tasks and
     * out-of-office settings, e.g. 2009-11-02T08:00:00.000Z.
     */
    public static String formatIso8601(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
