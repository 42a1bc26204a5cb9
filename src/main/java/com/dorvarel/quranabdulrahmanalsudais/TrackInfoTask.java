/*
 * Base for the track-info queries. A subclass fills source and errCode in doInBackground and
 * implements deliver. onPostExecute, on the main thread, then picks between deliver and the
 * listener's onError. The Listener defaults fold every outcome into onTrackInfo(TrackData), so a
 * listener that implements only that method still hears once per query.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info query run off the main thread: the live stream's status page (TrackInfoLoadTask) or
 * a file's or asset's tags (MetadataLoadTask, LocalMetadataTask). Every query that is not cancelled
 * ends with one call to its listener, so the caller's progress dialog always closes.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The one listener type of the track-info tasks. */
    interface Listener {
        /** Stream status; TrackData.empty() when there is none. */
        void onTrackInfo(TrackData trackData);

        /** Artist, album and year of a file or asset; listeners without a use for them get no stream data. */
        default void onTrackInfo(TrackInfo trackInfo) {
            // Tags are shown as no stream data to listeners that do not override this.
            onTrackInfo(TrackData.empty());
        }

        /** The query of source (the stream or file asked) failed; by default it ends with no data. */
        default void onError(String source, int errCode) {
            onTrackInfo(TrackData.empty());
        }
    }

    /**
     * Fixed at construction and called only from onPostExecute, so on the main thread.
     */
    final Listener listener;
    /** What the task asks, handed to onError. */
    String source;
    /** 0, or the failure that onError reports. */
    int errCode;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(R result) {
        // errCode 0 means success, so doInBackground must leave it untouched unless the query
        // failed.
        if (errCode == 0) {
            deliver(result);
            return;
        }
        // The listener's onError decides what follows. With the defaults it ends in
        // onTrackInfo(TrackData.empty()); a TrackInfoCallback turns that into onTrackInfo(null).
        listener.onError(source, errCode);
        // A PlaybackListener's onError only takes note of the failing stream; the empty result
        // still ends the query.
        if (listener instanceof TrackInfoLoadTask.PlaybackListener) {
            listener.onTrackInfo(TrackData.empty());
        }
    }

    /** Hands a successful result to the listener. */
    abstract void deliver(R result);

    /**
     * Frees a retriever and swallows any exception, so it can be called from a finally block
     * without hiding the first error.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }
}
