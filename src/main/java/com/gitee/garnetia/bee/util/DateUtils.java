package com.gitee.garnetia.bee.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date and time formatting in the formats JsonUtils uses.
 */
public class DateUtils {

    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern(JsonUtils.DEFAULT_DATE_TIME_FORMAT).withZone(ZoneId.systemDefault());

    private DateUtils() {
    }

    /**
     * Formats the instant in this machine's time zone, e.g. "2024-08-01 12:30:00".
     */
    public static String formatDateTime(Instant instant) {
        return DATE_TIME_FORMATTER.format(instant);
    }
}
