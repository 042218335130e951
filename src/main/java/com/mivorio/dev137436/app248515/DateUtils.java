/*
 * Formats and parses the stored UTC timestamps, building a fresh SimpleDateFormat on every call
 * because that class is not thread-safe and keeps state while it parses.
 */
package com.mivorio.dev137436.app248515;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed database stores them: ISO 8601 text in UTC with milliseconds, so that text
 * order is time order.
 */
public final class DateUtils {
    /**
     * Tried in this order, with milliseconds first and then without; now() always writes the first
     * pattern, so stored text has a fixed length and sorts by time.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    private DateUtils() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The current time as stored text. */
    public static String now() {
        return format(PATTERNS[0]).format(new Date());
    }

    /** Parses stored text or an API date (with or without milliseconds); null if it is neither. */
    public static Date parseDate(String text) {
        // Text without milliseconds fails the first pattern where it expects the dot, then matches
        // the second. A null text makes parse throw a NullPointerException, which the
        // RuntimeException catch absorbs, so null comes back.
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException | RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
