/*
 * Date helpers for formatting, for converting LocalDateTime in the JVM's default zone, for
 * counting elapsed seconds and for dropping milliseconds.
 */
package com.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String formatDateTime(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date localDateToDate(LocalDateTime localDateTime) {
        // Depends on the server's default zone, so the same LocalDateTime maps to another instant
        // if that zone changes.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Whole seconds from the given date until now.
     */
    public static Long getSecond(Date date) {
        // Integer division truncates: 2,999 ms gives 2, and a future date gives a negative count.
        return (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    /**
     * The date cut to whole seconds.
     */
    public static Date dateTimeToDate(Date date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
        // The format-then-parse round trip drops milliseconds, so 12:00:05.789 comes back as
        // 12:00:05.000.
        return format.parse(format.format(date));
    }
}
