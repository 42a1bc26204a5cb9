/*
 * Fetches and parses a stream server's status page off the main thread. doInBackground builds the
 * page URL from the stream URI, reads the body and hands it to TrackData.parse. On failure it sets
 * errCode and source, and TrackInfoTask.onPostExecute then calls onError instead of deliver. The
 * TrackData.empty() returned in that case is what onPostExecute receives.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html at the stream's scheme, host and port.
 * Fails with -1 when the page cannot be fetched and -3 when it holds no status line; the listener
 * then gets TrackData.empty().
 */
final class TrackInfoLoadTask extends TrackInfoTask<String, TrackData> {

    /** A listener whose onError only takes note of the failing stream uri; the empty result follows. */
    interface PlaybackListener extends TrackInfoTask.Listener {
        /**
         * Receives every result, the successful ones and the empty one that follows an error.
         */
        void onTrackData(TrackData trackData);

        @Override
        void onError(String source, int errCode);

        @Override
        default void onTrackInfo(TrackData trackData) {
            onTrackData(trackData);
        }
    }

    /**
     * Failure codes read by onPostExecute: ERROR_IO covers an unbuilt URL, a failed connection or
     * read, or a status other than 200; ERROR_PAGE covers a page with no parsable status line.
     */
    static final int ERROR_IO = -1;
    static final int ERROR_PAGE = -3;
    // SHOUTcast v1 servers give the status page only to browsers; others get the audio.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Bounds both the connection and each read, so a silent server fails after 15 s instead of
     * leaving the caller's dialog open.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    TrackInfoLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        // source is set before anything can fail, so onError always names the stream that was
        // asked.
        source = uris[0];
        String page;
        try {
            URI stream = new URI(source);
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; any status other than 200 counts as a fetch
                // failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errCode = ERROR_IO;
                    return TrackData.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                // Disconnecting in finally releases the connection on every path, including the
                // early return.
                connection.disconnect();
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            errCode = ERROR_IO;
            return TrackData.empty();
        }
        TrackData trackData = TrackData.parse(page);
        if (trackData == null) {
            errCode = ERROR_PAGE;
            return TrackData.empty();
        }
        return trackData;
    }

    @Override
    void deliver(TrackData trackData) {
        // Only results with errCode 0 reach here; they go through the TrackData overload, which a
        // PlaybackListener forwards to onTrackData.
        listener.onTrackInfo(trackData);
    }

    /**
     * Reads the whole body in 4 KB chunks and decodes it as UTF-8; the stream is closed even when
     * a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
