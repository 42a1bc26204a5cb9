/*
 * Holds the cache state of one audio URL as public mutable fields: URL, file name, completeness
 * flag, status and play position. copy() gives a separate snapshot with the same values.
 * CacheStatus pairs each state with a string resource id, where 0 means the state has no text.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of one audio URL in the cache.
 */
public class CacheItem {
    /** Download and playback states of a cached URL; stored by name(). */
    public enum CacheStatus {
        /**
         * NONE, READY and STOPPED carry the resource id 0, so getLabel never touches the Context
         * for them.
         */
        NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming), PLAYING(R.string.status_playing), PAUSED(R.string.status_paused),
        STOPPED(0);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The text shown for this status; empty for the states that show none. */
        public CharSequence getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    public String url = "";
    /** Name of the audio file in the map's directory; empty until a download is set up. */
    public String fileName = "";
    /** True when the file has been downloaded completely. */
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    /** Play position in milliseconds. */
    public int position;

    /**
     * Gives a fresh item with empty url and fileName, saved false, status NONE and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the strings and the enum constant are shared, which is harmless
     * because both are immutable.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.url = url;
        item.fileName = fileName;
        item.saved = saved;
        item.status = status;
        item.position = position;
        return item;
    }
}
