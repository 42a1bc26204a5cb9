package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The RSS list and detail screens against a loopback feed server. */
@RunWith(RobolectricTestRunner.class)
public class Rss83154Test {
    static final String CHANNEL = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<channel><title>News</title><link>http://localhost:8089/</link>"
            + "<image><title>Logo</title><link>http://localhost:8089/logo</link><url>/logo.png</url></image>";

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    HttpServer server;
    ProxySelector savedProxySelector;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        // The app asks for http://localhost:8089/... (its feed URL resource); the JVM's proxy
        // setting hands those requests to this server's free port.
        final SocketAddress address = server.getAddress();
        savedProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
        ProxySelector.setDefault(savedProxySelector);
    }

    static String item(String title, String guid, String date, String extra) {
        return "<item><title>" + title + "</title><guid>" + guid + "</guid><pubDate>" + date + "</pubDate>"
                + "<description>About " + title + "</description>" + extra + "</item>";
    }

    void serveFeed(String... items) {
        files.put("/rss/feed.xml", (CHANNEL + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    static final String[] THREE = {
        item("Second", "g2", "Tue, 02 Jan 2024 08:00:00 +0000", "<content:encoded>&lt;p&gt;Second in full&lt;/p&gt;</content:encoded>"),
        item("Third", "g3", "Wed, 03 Jan 2024 08:00:00 +0000", ""),
        item("First", "g1", "Mon, 01 Jan 2024 08:00:00 +0000", ""),
    };

    /** Runs the main looper until the screen's refresh is over. */
    static void awaitRefreshed(Rss83154 activity) throws InterruptedException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("refresh did not end");
            }
        } while (swipe.isRefreshing());
    }

    static Rss83154 open() throws InterruptedException {
        Rss83154 activity = Robolectric.buildActivity(Rss83154.class).setup().get();
        awaitRefreshed(activity);
        return activity;
    }

    static RecyclerView laidOutList(Rss83154 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static List<String> titles(Rss83154 activity) {
        RecyclerView list = laidOutList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.rss_item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void openListsTheFeedNewestFirst() throws Exception {
        serveFeed(THREE);
        Rss83154 activity = open();
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Third", "Second", "First"), titles(activity));
    }

    @Test
    public void refreshAddsTheNewItemWithoutDuplicates() throws Exception {
        serveFeed(THREE);
        Rss83154 activity = open();
        serveFeed(THREE[0], THREE[1], THREE[2], item("Fourth", "g4", "Thu, 04 Jan 2024 08:00:00 +0000", ""));
        // The refresh item of the options menu; a pull on swipe_container calls the same
        // refreshFeed(true), but Robolectric's stand-in view animations never end the spinner's
        // animation that tells its listener.
        shadowOf(activity).clickMenuItem(R.id.rss_refresh);
        awaitRefreshed(activity);
        assertEquals(Arrays.asList("Fourth", "Third", "Second", "First"), titles(activity));
    }

    @Test
    public void tappingARowOpensItsContent() throws Exception {
        serveFeed(THREE);
        Rss83154 activity = open();
        laidOutList(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        assertEquals("Second", ((TextView) detail.findViewById(R.id.rss_content_title)).getText().toString());
        assertEquals("Second in full", ((TextView) detail.findViewById(R.id.rss_content_body)).getText().toString().trim());
        assertTrue(((TextView) detail.findViewById(R.id.rss_content_date)).getText().toString().contains("2024"));
    }

    @Test
    public void unreachableFeedKeepsTheStoredRows() throws Exception {
        serveFeed(THREE);
        Rss83154 activity = open();
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.rss_refresh);
        awaitRefreshed(activity);
        assertEquals(3, titles(activity).size());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not refresh the feed"));
    }
}
