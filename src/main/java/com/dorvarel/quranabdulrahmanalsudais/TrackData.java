/*
 * Holds the seven values of one stream status line and parses them out of a status page. parse
 * returns null when the page does not have the expected shape. The shared EMPTY instance stands
 * for "no data", so callers can test for it with == and never have to handle a null.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import java.util.Locale;

/**
 * The seven values of a SHOUTcast status page (/7.html): current listeners, stream status, peak,
 * maximum and unique listeners, bitrate and song title.
 */
final class TrackData {
    /**
     * Zero counts and an empty title, so a listener can show it without null checks.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    TrackData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The one instance that stands for no data; callers compare with it by identity. */
    static TrackData empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none. */
    String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads the status line inside the page's body. The line is split into at most seven values,
     * so a song title with commas stays whole. Null when the first six are not numbers.
     */
    static TrackData parse(String page) {
        String text = page;
        // The tag search runs on a lower-cased copy, so "<BODY>" and "<body>" are both found.
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // Starts just past the '>' that closes the opening body tag, which skips any
            // attributes on it.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            // Without a closing body tag, the text runs to the end of the page. Without a body tag
            // at all, the whole page is parsed.
            text = page.substring(start, end >= 0 ? end : page.length());
        }
        // Example: "3,1,10,100,5,128,Title, Part" gives 3, 1, 10, 100, 5 and 128, and the title
        // "Title, Part", because the limit of 7 leaves the last comma unsplit.
        String[] values = text.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each value is trimmed first, so spaces around the commas are allowed; any value
                // that is not a number makes the whole parse return null.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                             values[6].trim());
    }
}
