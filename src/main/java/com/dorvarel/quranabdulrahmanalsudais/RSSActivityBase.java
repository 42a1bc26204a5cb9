/*
 * Runs a feed-list screen. onCreate sets up the RecyclerView and lists what is already stored.
 * onPostCreate starts a refresh on a background thread, which downloads and parses the RSS and
 * stores it through the content provider. The background thread records the channel id per feed
 * URL in SharedPreferences, and onRefreshDone then lists the entries again from that id. The
 * static storeFeed, open, saveThumbnail, parseRss and finishItem carry the network and XML work
 * and use no activity state, so they can run off the UI thread.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen that lists a feed's entries. It shows the entries stored in RSSFeedProvider, newest
 * first, fetches the RSS 2.0 feed at {@link #getFeedUrl()} off the UI thread, stores its channel and
 * items through the provider (with the items' thumbnails) and lists them again; a tapped entry
 * opens {@link #getDetailActivityClass()}.
 */
public abstract class RSSActivityBase extends AndromoActivity
        implements RssListAdapter.OnEntryClickListener, RssListAdapter.ItemBindingProvider {
    private static final String TAG = "RSSActivityBase";
    private static final String CHANNEL_PREFS = "rss_channels";
    /**
     * Used for both the connect and the read timeout of every request, the feed and each
     * thumbnail, so a stalled server fails a refresh after at most about 15 seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Namespace of the RSS content module; only its encoded element is read, and it becomes the
     * item's content.
     */
    private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    /**
     * Media RSS namespace; its thumbnail and image content elements give an item's thumb.
     */
    private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";
    /**
     * Takes the src of the first img tag, quoted with either ' or ", case-insensitively; group 1
     * is the bare URL.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    /** What a tapped entry opens. */
    public enum ContentMode {
        /** The entry's stored title, date and content in the detail activity. */
        SHOW_RSS_CONTENT
    }

    /**
     * Set once in onCreate; only an RssListAdapter receives cursors, so any other adapter shows
     * nothing from this class.
     */
    private RecyclerView.Adapter adapter;
    /**
     * True from refreshFeed until onRefreshDone, so a second refresh request meanwhile is dropped;
     * it is read and written only in code posted to or called on the UI thread.
     */
    private boolean refreshing;

    protected abstract ContentMode getContentMode();

    /**
     * Also the key under which the channel id is kept in the rss_channels preferences, so two
     * screens with the same URL share one stored channel.
     */
    protected abstract String getFeedUrl();

    /**
     * Decides only whether thumbnails are downloaded during a refresh; the adapter takes its own
     * flag.
     */
    protected abstract boolean isShowingImages();

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getFeedType();

    protected abstract String getActivityTitle();

    /** Shows that a refresh runs. */
    protected abstract void startRefreshing();

    /** Shows that the refresh is over. */
    protected abstract void stopRefreshing();

    /** Space (type 1) or divider (type 2) between rows; size in dp. */
    protected abstract float getDecorationSize();

    /**
     * 1 adds an equal inset on every side of each row, 2 a vertical divider, and any other value
     * no decoration.
     */
    protected abstract int getDecorationType();

    @Override
    public abstract ItemBindingUtils getItemBindingUtils();

    /** Columns of a grid when natural span sizes are not matched. */
    protected abstract int getLayoutColumns();

    /** Whether a grid fits as many columns as the screen width holds at the min/max span size. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** Widest column in dp, 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /**
     * Upper bound on grid columns when the device is in landscape; the portrait bound follows.
     */
    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** Narrowest column in dp. */
    protected abstract float getLayoutMinSpanSize();

    /**
     * Lower bound on columns, applied after the maximum, so it wins if the two conflict.
     */
    protected abstract int getLayoutMinSpans();

    /** 0 for a list, anything else for a grid. */
    protected abstract int getLayoutStyle();

    protected abstract Class<?> getDetailActivityClass();

    /** The intent that leads back to this list, e.g. from the detail screen's Up. */
    protected abstract Intent createHomeIntent();

    /**
     * The layout manager and decoration must be in place before the adapter is set, and
     * loadEntries then fills the list at once from storage, before any network result arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(createLayoutManager());
        // Converts the dp size to whole pixels, e.g. 4 dp at density 2.625 gives 10.5, which
        // rounds to 11 px.
        final int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(),
                getResources().getDisplayMetrics()));
        if (getDecorationType() == 1) {
            // Because every side gets the inset, neighbouring rows end up twice the size apart and
            // the outer rows once.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(size, size, size, size);
                }
            });
        } else if (getDecorationType() == 2) {
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        loadEntries();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A list reached again through Up (createHomeIntent) shows what is stored without fetching.
        if (savedInstanceState == null && !getIntent().getBooleanExtra("HomeAsUp", false)) {
            refreshFeed(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor, so the query does not outlive
        // the screen.
        if (adapter instanceof RssListAdapter) {
            ((RssListAdapter) adapter).swapCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A user-requested refresh is forced, which turns off the HTTP cache for the feed request.
        if (item.getItemId() == R.id.rss_refresh) {
            refreshFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEntryClick(long entryId) {
        // SHOW_RSS_CONTENT is the only mode, so every tap opens the detail activity with the
        // entry's URI and the intent that leads back here.
        if (getContentMode() == ContentMode.SHOW_RSS_CONTENT) {
            startActivity(new Intent(this, getDetailActivityClass())
                    .setData(ContentUris.withAppendedId(Contracts.EntryContract.CONTENT_URI, entryId))
                    .putExtra(RSSClassicContentActivity.EXTRA_HOME_INTENT, createHomeIntent()));
        }
    }

    /**
     * Fetches the feed again off the UI thread, stores it and lists the entries; a failure is told
     * to the user and leaves the stored entries listed. force skips any HTTP cache.
     */
    protected void refreshFeed(final boolean force) {
        // Drops the call while a refresh is running; the flag is cleared only in onRefreshDone.
        if (refreshing) {
            return;
        }
        refreshing = true;
        startRefreshing();
        // The URL, image setting and application context are read here on the UI thread, so the
        // worker thread never calls the activity's getters.
        final String feedUrl = getFeedUrl();
        final boolean showImages = isShowingImages();
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    long channelId = storeFeed(context.getContentResolver(), feedUrl, force, showImages);
                    // Saved only after storeFeed returns, so a failed refresh keeps the previous
                    // channel id, and the old entries stay listed.
                    channelPrefs(context).edit().putLong(feedUrl, channelId).apply();
                } catch (Exception e) {
                    Log.w(TAG, "refresh of " + feedUrl + " failed", e);
                    error = e;
                }
                // Copied into a final variable so the UI-thread runnable can capture it; null
                // means success.
                final Exception failure = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshDone(failure);
                    }
                });
            }
        }, "rss-refresh").start();
    }

    private void onRefreshDone(Exception error) {
        // Cleared before the finishing check, so a later screen instance is not blocked by a stale
        // flag.
        refreshing = false;
        if (isFinishing()) {
            return;
        }
        stopRefreshing();
        if (error != null) {
            // Falls back to the exception's class name when it has no message, so the toast never
            // shows the text null.
            String reason = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            Toast.makeText(this, getString(R.string.rss_refresh_failed, reason), Toast.LENGTH_LONG).show();
        }
        // Runs after both success and failure; on failure it shows whatever was stored before.
        loadEntries();
    }

    private static SharedPreferences channelPrefs(Context context) {
        return context.getSharedPreferences(CHANNEL_PREFS, Context.MODE_PRIVATE);
    }

    /** Lists the stored entries of this feed's channel, newest first. */
    private void loadEntries() {
        // -1 means this URL has never been stored successfully, and the list is left empty until a
        // refresh succeeds.
        long channelId = channelPrefs(this).getLong(getFeedUrl(), -1);
        if (channelId < 0 || !(adapter instanceof RssListAdapter)) {
            return;
        }
        // The provider sorts entries by pubdate DESC by default.
        ((RssListAdapter) adapter).swapCursor(getContentResolver().query(Contracts.EntryContract.CONTENT_URI, null,
                "channel_id=?", new String[] { String.valueOf(channelId) }, null));
    }

    /**
     * Style 0 is a plain vertical list; any other style is a grid whose column count is worked out
     * below.
     */
    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() == 0) {
            return new LinearLayoutManager(this);
        }
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            // Integer division by the narrowest column, e.g. 411 dp / 160 dp gives 2.
            spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                // Enough columns that none is wider than the maximum, e.g. ceil(411 / 200) = 3,
                // and the larger count wins, giving 3.
                spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        // Clamped to the orientation's maximum first and then raised to the minimum, e.g. min(3,
        // 2) = 2 in portrait with at most 2 columns, then max(1, 2) = 2.
        spans = Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
        // Guards against a zero span count, which GridLayoutManager does not accept.
        return new GridLayoutManager(this, Math.max(1, spans));
    }

    /** Fetches, parses and stores the feed with its thumbnails; returns the channel's id. */
    static long storeFeed(ContentResolver resolver, String feedUrl, boolean force, boolean showImages)
            throws IOException, XmlPullParserException {
        ContentValues channel = new ContentValues();
        List<ContentValues> items = new ArrayList<ContentValues>();
        // The whole feed is parsed before anything is inserted, so a network or XML failure stores
        // nothing for this refresh.
        InputStream in = open(feedUrl, force);
        try {
            parseRss(in, channel, items);
        } finally {
            // Runs even when parsing throws, which also releases the HTTP connection's stream.
            in.close();
        }
        channel.put("last_update", Timestamps.now());
        // The id comes from the returned URI, which must end in the new row's id, or parseId
        // fails.
        long channelId = ContentUris.parseId(resolver.insert(Contracts.ChannelContract.CONTENT_URI, channel));
        for (ContentValues item : items) {
            // Each item is tied to the channel only now, because the channel id exists only after
            // the insert above.
            item.put("channel_id", channelId);
            Uri entry = resolver.insert(Contracts.EntryContract.CONTENT_URI, item);
            // Thumbnails are fetched one after another on this same thread, so many items with
            // images make the refresh take longer.
            if (showImages && item.containsKey("thumb")) {
                saveThumbnail(resolver, entry, feedUrl, item.getAsString("thumb"));
            }
        }
        return channelId;
    }

    /**
     * Returns the open response stream; the caller must close it.
     */
    private static InputStream open(String url, boolean force) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // With force set, caching is turned off for this connection, so the feed is fetched from
        // the server.
        connection.setUseCaches(!force);
        // getResponseCode makes the request; any status other than 200, including redirects the
        // connection did not follow, becomes an IOException naming the code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /** Downloads the thumbnail into the entry's _data file unless it is there already. */
    private static void saveThumbnail(ContentResolver resolver, Uri entry, String feedUrl, String thumb) {
        // The provider fills _data with the file path for the entry's thumbnail; without a path
        // there is nowhere to write.
        Cursor cursor = resolver.query(entry, new String[] { "_data" }, null, null, null);
        String path = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A file that already has bytes is kept, so an entry stored again does not download its
        // thumbnail again.
        if (TextUtils.isEmpty(path) || new File(path).length() > 0) {
            return;
        }
        File file = new File(path);
        try {
            // Resolves the thumb against the feed URL, so a relative value such as img/a.jpg is
            // fetched from the feed's own server.
            InputStream in = open(new URL(new URL(feedUrl), thumb).toString(), false);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // The entry stays without a thumbnail; the next refresh tries again.
            Log.w(TAG, "thumbnail " + thumb + " failed", e);
            // Removes a partial file, so its length is 0 again and the check above lets the next
            // refresh retry.
            file.delete();
        }
    }

    /**
     * Reads an RSS 2.0 document: the channel's title and link into channel, and one set of entry
     * values per item (title, link, guid, author, description, summary, content, pubdate or
     * has_date false, thumb, media_link). Fields an item lacks are left out.
     */
    static void parseRss(InputStream in, ContentValues channel, List<ContentValues> items)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is on, so getNamespace returns "" for plain RSS elements and the
        // module URIs for prefixed ones.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        ContentValues item = null;
        String date = null;
        String enclosureImage = null;
        // The loop stops early on a wrong root element, so this stays false only when the document
        // has no element at all.
        boolean sawRss = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            // Checked before the start-tag filter; ns is read only for end tags here, where
            // namespaced parsing gives a non-null value.
            if (event == XmlPullParser.END_TAG && item != null && "item".equals(name) && ns.isEmpty()) {
                finishItem(item, date, enclosureImage);
                items.add(item);
                item = null;
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // The expected depths are rss at 1, channel at 2, the channel's children at 3 and an
            // item's children at 4; elements nested deeper are ignored.
            if (parser.getDepth() == 1) {
                if (!"rss".equals(name)) {
                    throw new XmlPullParserException("not an RSS feed: <" + name + ">");
                }
                sawRss = true;
            } else if (item == null && parser.getDepth() == 3 && ns.isEmpty()) {
                if ("item".equals(name)) {
                    item = new ContentValues();
                    date = null;
                    enclosureImage = null;
                } else if ("title".equals(name) || "link".equals(name)) {
                    // nextText leaves the parser on the closing tag, so the loop's next() carries
                    // on after the element.
                    channel.put(name, parser.nextText().trim());
                }
            } else if (item != null && parser.getDepth() == 4) {
                if (ns.isEmpty() && ("title".equals(name) || "link".equals(name) || "guid".equals(name)
                        || "author".equals(name) || "description".equals(name))) {
                    item.put(name, parser.nextText().trim());
                } else if (ns.isEmpty() && "pubDate".equals(name)) {
                    // Kept raw until the item ends, when finishItem converts it.
                    date = parser.nextText();
                } else if (NS_CONTENT.equals(ns) && "encoded".equals(name)) {
                    item.put("content", parser.nextText().trim());
                } else if (ns.isEmpty() && "enclosure".equals(name)) {
                    // Each enclosure overwrites media_link, so the last one in the item is kept.
                    String url = parser.getAttributeValue(null, "url");
                    item.put("media_link", url);
                    // String.valueOf turns a missing type into the text null, which never starts
                    // with image/, so no null check is needed.
                    if (String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/")) {
                        enclosureImage = url;
                    }
                } else if (NS_MEDIA.equals(ns) && ("thumbnail".equals(name) || ("content".equals(name)
                        && ("image".equals(parser.getAttributeValue(null, "medium"))
                        || String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/"))))) {
                    // The first media thumbnail or image in the item wins; later ones are ignored.
                    if (!item.containsKey("thumb") && parser.getAttributeValue(null, "url") != null) {
                        item.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                }
            }
        }
        // Reached only when no element was seen at all, for example an empty or text-only body.
        if (!sawRss) {
            throw new XmlPullParserException("not an RSS feed");
        }
    }

    /** Fills an item's derived fields: pubdate or has_date, summary, content and thumb. */
    private static void finishItem(ContentValues item, String date, String enclosureImage) {
        // An unparseable date leaves pubdate unset and marks the entry with has_date false
        // instead.
        Date parsed = Timestamps.parse(date);
        if (parsed != null) {
            item.put("pubdate", Timestamps.format(parsed));
        } else {
            item.put("has_date", false);
        }
        String description = item.getAsString("description");
        if (description != null) {
            // Converts the HTML to plain text, drops the U+FFFC placeholders that fromHtml puts
            // for images and collapses runs of whitespace, e.g. "<p>Hi</p>\n<img src='x'> there"
            // gives "Hi there".
            item.put("summary", Html.fromHtml(description).toString().replace("\uFFFC", "").replaceAll("\\s+", " ").trim());
            // content:encoded takes precedence; without it the description is used as the content.
            if (!item.containsKey("content")) {
                item.put("content", description);
            }
        }
        // Priority for thumb: a media element, then an image enclosure, then the first img in
        // content, then the first img in description.
        if (!item.containsKey("thumb")) {
            String thumb = enclosureImage;
            for (String html : new String[] { item.getAsString("content"), description }) {
                Matcher img = IMG_SRC.matcher(html != null ? html : "");
                // The search runs only while no thumb has been found, e.g. with an audio enclosure
                // and content holding <img src='a.jpg'>, the thumb becomes a.jpg.
                if (thumb == null && img.find()) {
                    thumb = img.group(1);
                }
            }
            if (thumb != null) {
                item.put("thumb", thumb);
            }
        }
    }
}
