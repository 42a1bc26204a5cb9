/*
 * Checks how TrackInfoLoadTask turns a SHOUTcast /7.html page into TrackData, against a loopback
 * server whose reply body is the current page field. load sets the page, runs the task on the
 * stream URL and idles the main looper until the Recorder holds data, so success and failure both
 * end the wait.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOUTcast /7.html rules, through TrackInfoLoadTask against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTaskTest {
    /**
     * The server answers only /7.html, so the task has to reach that page from this URL.
     */
    private static final String STREAM = "http://localhost:8089/;stream.mp3";
    private LoopbackServer server;
    /**
     * Volatile so the server's handler reads the page the test thread just set.
     */
    private volatile String page;

    /** Records what a PlaybackListener (the radio's kind) is told. */
    private final class Recorder implements TrackInfoLoadTask.PlaybackListener {
        /**
         * Fields keep their defaults, null and 0, until the task calls back, so a success leaves
         * message null and errCode 0.
         */
        TrackData trackData;
        String message;
        int errCode;

        @Override
        public void onTrackData(TrackData trackData) {
            this.trackData = trackData;
        }

        @Override
        public void onError(String message, int errCode) {
            this.message = message;
            this.errCode = errCode;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer("/7.html", exchange ->
                LoopbackServer.reply(exchange, page.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Recorder load(String body) throws Exception {
        page = body;
        Recorder recorder = new Recorder();
        new TrackInfoLoadTask(recorder).execute(STREAM);
        // Only trackData ends the wait, so a failing page must still deliver data, the empty
        // TrackData.
        SystemPart.idleUntil(() -> recorder.trackData != null);
        return recorder;
    }

    private static String html(String body) {
        return "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
               + "</body></html>";
    }

    @Test
    public void statusPageGivesTheSevenValuesAndATitleWithCommasStaysWhole() throws Exception {
        // Six numbers then the title, which keeps all its commas.
        Recorder recorder = load(html("12,1,20,100,9,128,Artist - Song, Live, Part 2"));

        TrackData data = recorder.trackData;
        assertEquals(12, data.currentListeners);
        assertEquals(1, data.streamStatus);
        assertEquals(20, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Artist - Song, Live, Part 2", data.getCurrentSong());
        assertNull(recorder.message);
        assertEquals(0, recorder.errCode);
    }

    @Test
    public void shortOrGarbledPageFailsWithMinusThreeAndEmptyData() throws Exception {
        // Too few fields, a non-number in the second field, and a page with no value list must all
        // fail the same way.
        for (String body : new String[] { html("12,1,20,100"), html("12,x,20,100,9,128,Song"),
                                          "<html><body>Server is down</body></html>" }) {
            Recorder recorder = load(body);
            // Failure hands back the very instance TrackData.empty returns, and the message is the
            // stream URL.
            assertSame(body, TrackData.empty(), recorder.trackData);
            assertEquals(body, -3, recorder.errCode);
            assertEquals(STREAM, recorder.message);
        }
    }
}
