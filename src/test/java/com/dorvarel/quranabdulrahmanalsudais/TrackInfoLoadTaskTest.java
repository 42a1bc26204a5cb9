package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOUTcast /7.html rules, through TrackInfoLoadTask against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTaskTest {
    private HttpServer server;
    private volatile String page;
    private volatile int status;
    private volatile String userAgent;

    /** Records what a PlaybackListener (the radio's kind) is told. */
    private final class Recorder implements TrackInfoLoadTask.PlaybackListener {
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
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private Recorder load(int httpStatus, String body) throws Exception {
        status = httpStatus;
        page = body;
        Recorder recorder = new Recorder();
        new TrackInfoLoadTask(recorder).execute(streamUri());
        SystemPart.idleUntil(() -> recorder.trackData != null);
        return recorder;
    }

    private static String html(String body) {
        return "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
               + "</body></html>";
    }

    @Test
    public void statusPageGivesTheSevenValuesAndATitleWithCommasStaysWhole() throws Exception {
        Recorder recorder = load(200, html("12,1,20,100,9,128,Artist - Song, Live, Part 2"));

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
        assertEquals(true, userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void shortOrGarbledPageFailsWithMinusThreeAndEmptyData() throws Exception {
        for (String body : new String[] { html("12,1,20,100"), html("12,x,20,100,9,128,Song"),
                                          "<html><body>Server is down</body></html>" }) {
            Recorder recorder = load(200, body);
            assertSame(body, TrackData.empty(), recorder.trackData);
            assertEquals(body, -3, recorder.errCode);
            assertEquals(streamUri(), recorder.message);
        }
    }

    @Test
    public void httpErrorFailsWithMinusOneAndEmptyData() throws Exception {
        Recorder recorder = load(404, "not found");

        assertSame(TrackData.empty(), recorder.trackData);
        assertEquals(-1, recorder.errCode);
        assertEquals(streamUri(), recorder.message);
    }

    @Test
    public void plainListenerGetsEmptyDataOnFailure() throws Exception {
        status = 500;
        page = "";
        final TrackData[] got = new TrackData[1];
        new TrackInfoLoadTask(trackData -> got[0] = trackData).execute(streamUri());
        SystemPart.idleUntil(() -> got[0] != null);
        assertSame(TrackData.empty(), got[0]);
    }
}
