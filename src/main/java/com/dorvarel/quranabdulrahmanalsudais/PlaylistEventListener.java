/*
 * An interface of callbacks for the podcast screen: track-info results come through
 * TrackInfoTask.Listener, and the four playback-event methods default to doing nothing.
 */
package com.dorvarel.quranabdulrahmanalsudais;

/**
 * The podcast screen's track-info listener. The track-info tasks call only the members of
 * TrackInfoTask.Listener; the playback events here have no caller and do nothing by default.
 */
interface PlaylistEventListener extends TrackInfoTask.Listener {
    /**
     * No code shown here calls this, so an implementation runs only if some other caller invokes
     * it.
     */
    default void onMediaNotAvailable(PlaylistStatus status) {
    }

    default void onMediaLoadProgress(long bytesIn) {
    }

    default void onPrepared() {
    }

    default void onPreparing(long bytesIn) {
    }
}
