/*
 * Adapts the shared listener so that a stream result or any failure reaches onTrackInfo(TrackInfo)
 * as null. This happens because the default onError sends TrackData.empty(), and the override here
 * forwards it as a null TrackInfo.
 */
package com.dorvarel.quranabdulrahmanalsudais;

/**
 * A track-info listener that wants a file's or asset's tags: MetadataLoadTask and LocalMetadataTask
 * hand them here; a failed or stream query gives null.
 */
interface TrackInfoCallback extends TrackInfoTask.Listener {
    @Override
    void onTrackInfo(TrackInfo trackInfo);

    @Override
    default void onTrackInfo(TrackData trackData) {
        onTrackInfo((TrackInfo) null);
    }
}
