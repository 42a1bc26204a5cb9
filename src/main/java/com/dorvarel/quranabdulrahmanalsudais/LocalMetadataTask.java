/*
 * Reads the tags of one asset through MediaMetadataRetriever on the task's background thread and
 * passes the TrackInfo, or null with errCode -1, to the listener through deliver(). The asset's
 * descriptor is always closed afterwards, so the caller must not use it again.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an (uncompressed) asset and closes its descriptor; fails with -1. */
final class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    LocalMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this entry inside the larger file that the descriptor
            // points at.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            errCode = -1;
            return null;
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
