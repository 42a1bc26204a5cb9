/*
 * Exercises the RSS list and detail screens against a LoopbackServer that serves the byte arrays
 * in files by path. Each test puts a feed into files, opens the activity and runs the main looper
 * until the SwipeRefreshLayout stops refreshing, which is how the tests know a load has ended.
 * Assertions then read the laid-out list, the detail activity started by a tap, toasts, or the
 * rows the content provider returns through stored. The feed must be in files before open is
 * called, and a changed feed only shows after a refresh.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** The RSS list and detail screens against a loopback feed server. */
@RunWith(RobolectricTestRunner.class)
public class Rss83154Test {
    /**
     * Channel header shared by every feed: it declares the content and media namespaces used by
     * items, titles the channel News (the expected action bar title) and gives the image a
     * relative URL; serveFeed appends the items and closing tags.
     */
    static final String CHANNEL = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<channel><title>News</title><link>http://localhost:8089/</link>"
            + "<image><title>Logo</title><link>http://localhost:8089/logo</link><url>/logo.png</url></image>";

    /**
     * Path-to-body map read by the server; a ConcurrentHashMap so a test can replace entries while
     * the server reads them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    LoopbackServer server;

    @Before
    public void startServer() throws IOException {
        // The app asks for http://localhost:8089/... (its feed URL resource).
        server = new LoopbackServer(files);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The description is always "About " plus the title; extra is raw XML placed inside the item,
     * such as content:encoded or an enclosure.
     */
    static String item(String title, String guid, String date, String extra) {
        return "<item><title>" + title + "</title><guid>" + guid + "</guid><pubDate>" + date + "</pubDate>"
                + "<description>About " + title + "</description>" + extra + "</item>";
    }

    void serveFeed(String... items) {
        // Replaces the whole feed at its path, so each call fully overwrites the one before.
        files.put("/rss/feed.xml", (CHANNEL + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Listed as Second, Third, First, so the newest-first list order must come from the dates
     * rather than feed order; only Second carries full content.
     */
    static final String[] THREE = {
        item("Second", "g2", "Tue, 02 Jan 2024 08:00:00 +0000", "<content:encoded>&lt;p&gt;Second in full&lt;/p&gt;</content:encoded>"),
        item("Third", "g3", "Wed, 03 Jan 2024 08:00:00 +0000", ""),
        item("First", "g1", "Mon, 01 Jan 2024 08:00:00 +0000", ""),
    };

    /** Runs the main looper until the screen's refresh is over. */
    static void awaitRefreshed(Rss83154 activity) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // idleUntil fails the test after ten seconds if the spinner never stops.
        SystemPart.idleUntil(() -> !swipe.isRefreshing());
    }

    static Rss83154 open() throws Exception {
        Rss83154 activity = Robolectric.buildActivity(Rss83154.class).setup().get();
        awaitRefreshed(activity);
        return activity;
    }

    /**
     * Laid out 4000 pixels tall so every stored entry gets a row.
     */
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
        // Repeats the three known guids and adds Fourth; the list must grow by one row, not four.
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
        // Row 1 in newest-first order is Second, whose escaped paragraph in content:encoded must
        // show as plain text in the detail body.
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
        // With the server stopped the refresh fails, the three stored rows stay, and a toast
        // starting with the failure text appears.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.rss_refresh);
        awaitRefreshed(activity);
        assertEquals(3, titles(activity).size());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not refresh the feed"));
    }

    /** Stored entries of the feed, by title, as the provider returns them. */
    static Map<String, ContentValues> stored(Rss83154 activity) {
        // Keyed by title, so a feed with repeated titles would keep only the last row read.
        Map<String, ContentValues> rows = new HashMap<>();
        Cursor cursor = activity.getContentResolver().query(Contracts.EntryContract.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.put(row.getAsString("title"), row);
        }
        cursor.close();
        return rows;
    }

    @Test
    public void itemsAreStoredByTheParsingRules() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 16 by 9 PNG so the saved thumbnail can be compared byte for byte.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        files.put("/img/t.png", png.toByteArray());
        serveFeed(
                item("Offset", "o1", "Tue, 02 Jan 2024 10:00:00 +0200", "<media:thumbnail url=\"/img/t.png\"/>"),
                "<item><title>Described</title>"
                        + "<description>See &lt;img src=\"/img/d.png\"&gt; the &lt;b&gt;picture&lt;/b&gt;.</description>"
                        + "<enclosure url=\"http://localhost:8089/a.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>",
                "<item><title>Undated</title><pubDate>someday</pubDate></item>",
                item("Pic", "p1", "Mon, 01 Jan 2024 08:00:00 +0000",
                        "<enclosure url=\"/img/missing.jpg\" type=\"image/jpeg\" length=\"1\"/>"));
        Rss83154 activity = open();
        Map<String, ContentValues> rows = stored(activity);
        assertEquals(4, rows.size());

        // RFC 822 dates are stored as UTC text that sorts; a thumbnail is saved and read back.
        ContentValues offset = rows.get("Offset");
        // 10:00 at +0200 is stored as 08:00 UTC.
        assertEquals("2024-01-02 08:00:00", offset.getAsString("pubdate"));
        Uri offsetUri = ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, offset.getAsLong("_id"));
        // Opening the entry's own URI reads back the thumbnail file saved for it.
        InputStream thumb = activity.getContentResolver().openInputStream(offsetUri);
        assertArrayEquals(png.toByteArray(), readAll(thumb));
        View offsetRow = laidOutList(activity).getChildAt(2); // after Undated and Described (now)
        assertEquals("Offset", ((TextView) offsetRow.findViewById(R.id.rss_item_title)).getText().toString());
        assertEquals(View.VISIBLE, offsetRow.findViewById(R.id.rss_item_thumb).getVisibility());

        ContentValues described = rows.get("Described");
        // The img tag and the b markup are stripped from the summary, the img src becomes the
        // thumb, and the audio enclosure becomes the media link.
        assertEquals("See the picture.", described.getAsString("summary"));
        assertEquals("/img/d.png", described.getAsString("thumb"));
        assertEquals("http://localhost:8089/a.mp3", described.getAsString("media_link"));

        // An unreadable date counts as none; missing fields take the provider's defaults.
        ContentValues undated = rows.get("Undated");
        // An unreadable date still yields a non-empty pubdate, which is why Undated sorts among
        // the newest rows.
        assertFalse(undated.getAsString("pubdate").isEmpty());
        assertEquals("", undated.getAsString("content"));
        assertEquals("", undated.getAsString("guid"));

        // An image enclosure is the thumbnail; one that cannot be fetched leaves the entry without it.
        ContentValues pic = rows.get("Pic");
        assertEquals("/img/missing.jpg", pic.getAsString("thumb"));
        assertEquals("/img/missing.jpg", pic.getAsString("media_link"));
        // The _data path is set, yet no file exists there because fetching the missing image
        // fails.
        assertFalse(new File(pic.getAsString("_data")).exists());
    }

    @Test
    public void aPageThatIsNoFeedIsReported() throws Exception {
        // An HTML page where the feed should be fails with the same toast, and nothing is stored.
        files.put("/rss/feed.xml", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        Rss83154 activity = open();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not refresh the feed"));
        assertEquals(0, stored(activity).size());
    }

    /**
     * Reads to end of stream in 4096-byte chunks, then closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
