package com.dorvarel.quranabdulrahmanalsudais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored text. Stored dates are "yyyy-MM-dd HH:mm:ss" in UTC, which sorts in time order
 * as text; parse also reads the RFC 822 dates of RSS and the ISO 8601 dates of Atom.
 */
public final class Timestamps {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {
        STORED,
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private Timestamps() {
    }

    /** The current time as stored text. */
    public static String now() {
        return format(new Date());
    }

    /** The date as stored text. */
    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(STORED, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Reads a stored, RSS or Atom date; null when the text is none of them. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
