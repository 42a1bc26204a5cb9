/*
 * Holds the artist, album and year that a MediaMetadataRetriever reads from its current source.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.media.MediaMetadataRetriever;

/** A file's or asset's tags; each may be null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source set; extractMetadata gives null for a tag
        // the source lacks.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
