/*
 * Writes dates as fixed-width UTC text and reads that text back, also accepting several RSS date
 * layouts. now and format share one pattern and zone, so their output always parses with the first
 * pattern of parse. parse tries each layout in turn and returns null when none fits.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored text. Stored dates are "yyyy-MM-dd HH:mm:ss" in UTC, which sorts in time order
 * as text; parse also reads the RFC 822 dates of RSS.
 */
public final class Timestamps {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /**
     * The stored layout comes first. The RSS forms follow: with a numeric offset (Z) or a zone
     * name (z), with and without seconds, and without the weekday.
     */
    private static final String[] PATTERNS = {
        STORED,
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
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
        // Fixing UTC makes stored text independent of the device zone, so text order matches time
        // order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Reads a stored or RSS date; null when the text is neither. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new SimpleDateFormat is made for each attempt because the class is not
            // thread-safe. UTC applies only to layouts that carry no zone of their own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields instead of rolling them into the next
            // unit.
            format.setLenient(false);
            try {
                // The first layout that parses wins, so stored text is always read with the stored
                // layout.
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
