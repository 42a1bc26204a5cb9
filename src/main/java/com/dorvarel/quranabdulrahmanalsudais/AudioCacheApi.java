package com.dorvarel.quranabdulrahmanalsudais;

/**
 * The cache state that screens and adapters read per audio URL.
 */
public interface AudioCacheApi {
    int getPosition(String url);

    CacheItem.CacheStatus getStatus(String url);

    /** Told about every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }
}
