/*
 * Reads the tags of the audio at a path or URL through MediaMetadataRetriever on the task's
 * background thread and passes the TrackInfo, or null with errCode -1, to the listener through
 * deliver(). The retriever is released on every path.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of an audio file or url; fails with -1 when they cannot be read. */
final class MetadataLoadTask extends TrackInfoTask<String, TrackInfo> {

    MetadataLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        source = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            errCode = -1;
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
