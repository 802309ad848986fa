/*
 * Formats a LocalDateTime as year-month-day and 24-hour time with seconds, using one shared
 * DateTimeFormatter, which is immutable and thread-safe.
 */
package com.lorroza.cardloan.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class TimeUtil {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtil() {}

    public static String format(LocalDateTime time) {
        return FORMATTER.format(time);
    }
}
