/*
 * Turns play positions into clock text and byte counts into the device's short size text, and
 * scales byte counts to fit an int progress bar.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as "m:ss" (or "h:mm:ss" from one hour on) and download byte counts.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the part below one second, so 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // Negative input is clamped, so it shows as 0:00.
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        // Example: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 65 s gives 0 h and shows as
        // "1:05".
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a template with two arguments, the bytes done and the total, e.g. "1.2 MB". */
    public static String formatByteProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done),
            Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** Scales a byte count to kilobytes, so that it fits an int progress bar. */
    public static int toProgressValue(long bytes) {
        // Example: 1536 bytes gives 1. A negative count gives 0, and a kilobyte count above
        // Integer.MAX_VALUE is capped there before the cast, so the cast never wraps.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes / 1024L));
    }
}
