/*
 * Exercises RSSFeedProvider through the application's ContentResolver after Robolectric registers
 * it under Contracts.AUTHORITY. Helpers insert channels and entries as ContentValues, read a
 * single column back as strings, and list the change notifications the shadow resolver recorded.
 * The tests cover how inserts match existing channels and entries, query order, id URIs combined
 * with where clauses for update and delete, MIME types, thumbnail files, rejected URIs, trimming
 * of long channels and upgrades from older schema versions. Calling open() a second time in a test
 * registers a new provider over the same database, which the trimming and upgrade tests depend on.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    private static final Uri CHANNELS = Contracts.ChannelContract.CONTENT_URI;
    private static final Uri ENTRIES = Contracts.EntryContract.CONTENT_URI;
    /**
     * The authority root; list() appends "entrieslist/<channelId>" to it, giving the URI for one
     * channel's entries.
     */
    private static final Uri BASE = Uri.parse("content://" + Contracts.AUTHORITY);

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private void open() {
        // Each call registers a fresh provider instance whose startup runs against whatever
        // database already exists.
        Robolectric.setupContentProvider(RSSFeedProvider.class, Contracts.AUTHORITY);
    }

    private long channel(String title, String link) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("link", link);
        // The id is parsed from the returned URI; inserting a link that already exists returns
        // that channel's existing id instead of a new row.
        return ContentUris.parseId(resolver.insert(CHANNELS, v));
    }

    private static Uri list(long channelId) {
        // Gives one channel's entries, newest pubdate first, as queriesUpdatesDeletesAndTypes
        // shows.
        return ContentUris.withAppendedId(Uri.withAppendedPath(BASE, "entrieslist"), channelId);
    }

    /**
     * pubdate uses "yyyy-MM-dd HH:mm:ss" text, so string order is time order; a non-empty thumb
     * makes the provider record a file path in _data.
     */
    private static ContentValues entry(long channelId, String title, String guid, String pubdate, String thumb) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channelId);
        v.put("title", title);
        v.put("guid", guid);
        v.put("pubdate", pubdate);
        v.put("thumb", thumb);
        return v;
    }

    private List<String> strings(Uri uri, String column, String where) {
        List<String> out = new ArrayList<>();
        // where is passed through unchanged with no selection arguments; numeric columns come back
        // as text, so a read flag reads "1".
        try (Cursor c = resolver.query(uri, new String[] {column}, where, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private List<Uri> notified() {
        // In notification order, so the last element is the most recent change.
        List<Uri> out = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            out.add(n.uri);
        }
        return out;
    }

    @Test
    public void insertMatchesChannelsAndEntriesAndUpdatesChangedOnes() {
        open();
        long a = channel("A", "http://a");
        long b = channel("B", "http://b");
        assertNotEquals(a, b);
        assertEquals(a, channel("A", "http://a"));
        // A feed whose title changed is still its channel.
        assertEquals(a, channel("A renamed", "http://a"));
        assertEquals(Arrays.asList("A", "B"), strings(CHANNELS, "title", null));

        Uri first = resolver.insert(ENTRIES, entry(a, "one", "g1", "2024-01-01 00:00:00", ""));
        Uri noGuid = resolver.insert(ENTRIES, entry(a, "two", "", "2024-01-02 00:00:00", "http://a/2.png"));
        // Reinserting identical values returns the first URI; an entry with an empty guid is
        // matched as well, so only two rows exist.
        assertEquals(first, resolver.insert(ENTRIES, entry(a, "one", "g1", "2024-01-01 00:00:00", "")));
        assertEquals(noGuid, resolver.insert(ENTRIES, entry(a, "two", "", "2024-01-02 00:00:00", "http://a/2.png")));
        assertEquals(2, strings(ENTRIES, "_id", null).size());

        // A changed pubdate is written and announced; a changed description is written silently.
        ContentValues changed = entry(a, "one", "g1", "2024-01-05 00:00:00", "");
        assertEquals(first, resolver.insert(ENTRIES, changed));
        assertEquals(Arrays.asList("2024-01-05 00:00:00"), strings(first, "pubdate", null));
        // The pubdate change notifies the entry's own URI.
        assertEquals(first, notified().get(notified().size() - 1));
        int before = notified().size();
        changed.put("description", "new text");
        assertEquals(first, resolver.insert(ENTRIES, changed));
        assertEquals(Arrays.asList("new text"), strings(first, "description", null));
        // The unchanged count shows a description-only change sends no notification.
        assertEquals(before, notified().size());
        // A refresh with no read flag keeps the entry read.
        ContentValues read = new ContentValues();
        read.put("has_been_read", 1);
        resolver.update(first, read, null, null);
        changed.put("description", "newer text");
        resolver.insert(ENTRIES, changed);
        // changed has no has_been_read key, so the earlier update to 1 survives the next insert.
        assertEquals(Arrays.asList("1"), strings(first, "has_been_read", null));

        // channel_id given as an int, or left out (channel 0), is stored as a number.
        ContentValues intChannel = entry(0, "three", "g3", "2024-01-03 00:00:00", "");
        // channel_id is replaced by an int instead of a long; the cast keeps the value since these
        // ids are small.
        intChannel.put("channel_id", (int) b);
        resolver.insert(ENTRIES, intChannel);
        ContentValues noChannel = entry(0, "four", "g4", "2024-01-04 00:00:00", "");
        noChannel.remove("channel_id");
        resolver.insert(ENTRIES, noChannel);
        assertEquals(Arrays.asList("three"), strings(list(b), "title", null));
        // The entry inserted without channel_id is stored under channel 0 and reads back as "0".
        assertEquals(Arrays.asList("0"), strings(ENTRIES, "channel_id", "title='four'"));
    }

    @Test
    public void queriesUpdatesDeletesAndTypes() {
        open();
        long a = channel("A", "http://a");
        long b = channel("B", "http://b");
        Uri old = resolver.insert(ENTRIES, entry(a, "old", "g1", "2023-05-01 10:00:00", ""));
        resolver.insert(ENTRIES, entry(a, "new", "g2", "2024-05-01 10:00:00", ""));
        resolver.insert(ENTRIES, entry(b, "mid", "g3", "2024-01-01 10:00:00", ""));
        Uri listA = list(a);

        // All entries across channels, newest pubdate first: 2024-05 "new", 2024-01 "mid", 2023-05
        // "old".
        assertEquals(Arrays.asList("new", "mid", "old"), strings(ENTRIES, "title", null));
        assertEquals(Arrays.asList("new", "old"), strings(listA, "title", null));
        assertEquals(Arrays.asList("old"), strings(old, "title", null));
        assertEquals(Arrays.asList("B"), strings(ContentUris.withAppendedId(CHANNELS, b), "title", null));

        // An id URI is ANDed with the caller's where clause.
        ContentValues read = new ContentValues();
        read.put("has_been_read", 1);
        // The id URI selects "old", whose title is not 'new', so the combined condition matches no
        // row.
        assertEquals(0, resolver.update(old, read, "title='new'", null));
        assertEquals(1, resolver.update(old, read, "has_been_read=0", null));
        assertEquals(Arrays.asList("1"), strings(old, "has_been_read", null));
        // Both of channel a's entries match, including the one already read, because the where
        // clause does not test the flag.
        assertEquals(2, resolver.update(ENTRIES, read, "channel_id=" + a, null));
        ContentValues renamed = new ContentValues();
        renamed.put("title", "B2");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(CHANNELS, b), renamed, null, null));

        assertEquals(0, resolver.delete(old, "title='new'", null));
        assertEquals(1, resolver.delete(old, null, null));
        assertEquals(1, resolver.delete(ENTRIES, "channel_id=" + b, null));
        // A channel id URI is likewise combined with the where clause; B's title is now 'B2', so
        // one row is removed.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(CHANNELS, b), "title='B2'", null));
        assertEquals(Arrays.asList("new"), strings(ENTRIES, "title", null));
        // Only "new" in channel A remains after these deletes.
        assertEquals(Arrays.asList("A"), strings(CHANNELS, "title", null));

        assertType("vnd.android.cursor.dir/", ".channel", CHANNELS);
        assertType("vnd.android.cursor.item/", ".channel", ContentUris.withAppendedId(CHANNELS, a));
        assertType("vnd.android.cursor.dir/", ".entry", ENTRIES);
        assertType("vnd.android.cursor.item/", ".entry", old);
        // An entrieslist URI is a directory of entries, like the plain entries URI.
        assertType("vnd.android.cursor.dir/", ".entry", listA);
    }

    private void assertType(String kind, String end, Uri uri) {
        String type = resolver.getType(uri);
        // The actual type is the failure message, so a mismatch shows what the provider returned.
        assertTrue(type, type.startsWith(kind) && type.endsWith(end));
    }

    @Test
    public void opensEntryThumbnailAndRefusesWhatItCannotServe() throws Exception {
        open();
        long a = channel("A", "http://a");
        Uri withThumb = resolver.insert(ENTRIES, entry(a, "pic", "g1", "2024-01-01 00:00:00", "http://a/p.png"));
        Uri noThumb = resolver.insert(ENTRIES, entry(a, "text", "g2", "2024-01-02 00:00:00", ""));
        // The insert records a path in _data: for entry id 1 it is the external cache dir plus
        // "thumb_1.bmp".
        File thumb = new File(strings(withThumb, "_data", null).get(0));
        assertEquals(new File(context.getExternalCacheDir(), "thumb_" + ContentUris.parseId(withThumb) + ".bmp"), thumb);
        // The test writes the file itself; the insert only records where it goes.
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Opening the entry URI reads the file at its _data path: the three written bytes, then -1
        // at end of stream.
        try (InputStream in = resolver.openInputStream(withThumb)) {
            assertEquals(1, in.read());
            assertEquals(2, in.read());
            assertEquals(3, in.read());
            assertEquals(-1, in.read());
        }
        try {
            // An entry with no thumb has no file to serve, so the open fails with
            // FileNotFoundException.
            resolver.openInputStream(noThumb);
            fail();
        } catch (FileNotFoundException expected) {
        }

        Uri icon = Uri.withAppendedPath(ContentUris.withAppendedId(CHANNELS, a), "icon");
        try {
            // A channel's "icon" sub-path is rejected for query, insert and delete alike, and the
            // channels directory cannot be opened as a stream.
            resolver.query(icon, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(icon, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(icon, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.openInputStream(CHANNELS);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // A failed entry insert reaches the caller instead of a later NullPointerException.
        ContentValues bad = entry(a, "bad", "g3", "2024-01-03 00:00:00", "");
        // An unknown column makes the database insert fail, and the provider reports it as an
        // IllegalStateException.
        bad.put("no_such_column", "x");
        try {
            resolver.insert(ENTRIES, bad);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void trimsChannelsPast200EntriesToNewest100OnOpen() throws Exception {
        open();
        long a = channel("A", "http://a");
        long b = channel("B", "http://b");
        File oldest = null;
        File newest = null;
        for (int i = 0; i < 201; i++) {
            // Pubdates are one second apart: i = 0 gives 00:00:00 and i = 200 gives 00:03:20 (200
            // / 60 = 3, 200 % 60 = 20).
            Uri e = resolver.insert(ENTRIES, entry(a, "a" + i, "ga" + i, String.format("2024-01-01 00:%02d:%02d", i / 60, i % 60), "http://a/" + i));
            File f = new File(strings(e, "_data", null).get(0));
            if (i == 0 || i == 200) {
                // createNewFile returning true shows the insert did not create the file; only the
                // oldest and newest entries get one.
                assertTrue(f.createNewFile());
            }
            if (i == 0) {
                oldest = f;
            } else if (i == 200) {
                newest = f;
            }
        }
        for (int i = 0; i < 200; i++) {
            // Channel B holds exactly 200 entries, which the final assertion shows is not enough
            // to be trimmed.
            resolver.insert(ENTRIES, entry(b, "b" + i, "gb" + i, "2024-02-01 00:00:00", ""));
        }

        // Reopening trims channel A to its 100 newest entries, a200 down to a101, and deletes the
        // thumbnail file of the removed a0 while a200's stays.
        open();
        List<String> kept = strings(list(a), "title", null);
        assertEquals(100, kept.size());
        assertEquals("a200", kept.get(0));
        assertEquals("a101", kept.get(99));
        assertFalse(oldest.exists());
        assertTrue(newest.exists());
        assertEquals(200, strings(ENTRIES, "_id", "channel_id=" + b).size());
    }

    @Test
    public void upgradesOldVersionsAndKeepsTheirRows() {
        // A version v table gets the first v - 1 of these columns: version 1 none, version 2
        // media_link, version 3 media_link and guid.
        String[] added = {"media_link", "guid", "last_update"};
        for (int version = 1; version <= 3; version++) {
            // Deleting the database each round makes every version start from its own old schema.
            context.deleteDatabase("rssfeed.db");
            File path = context.getDatabasePath("rssfeed.db");
            path.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < version - 1; i++) {
                cols.append(added[i]).append(" TEXT,");
            }
            db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,"
                    + "link TEXT UNIQUE,last_update TEXT)");
            db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + "title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,"
                    + "author TEXT,thumb TEXT,has_been_read boolean," + cols + "_data TEXT)");
            db.execSQL("INSERT INTO rssfeed_channel (title, link) VALUES ('Old', 'http://old')");
            // 201 old rows without a _data path: opening trims them to 100.
            for (int i = 0; i < 201; i++) {
                db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate) VALUES (1, ?, ?)",
                        new Object[] {"old" + i, String.format("2020-01-01 00:%02d:%02d", i / 60, i % 60)});
            }
            // The stored schema version tells the provider's startup which upgrades it still has
            // to apply.
            db.setVersion(version);
            db.close();

            open();
            // The old channel keeps id 1 through the upgrade, and reinserting its link returns
            // that id.
            assertEquals(1, channel("Old", "http://old"));
            List<String> titles = strings(ENTRIES, "title", null);
            assertEquals(100, titles.size());
            assertEquals("old200", titles.get(0));
            ContentValues v = entry(1, "fresh", "g", "2021-01-01 00:00:00", "");
            // media_link must be writable after upgrading from every version, and reinserting the
            // same values must return the same URI.
            v.put("media_link", "http://old/a.mp3");
            Uri fresh = resolver.insert(ENTRIES, v);
            assertEquals(Arrays.asList("http://old/a.mp3"), strings(fresh, "media_link", null));
            assertEquals(fresh, resolver.insert(ENTRIES, v));
        }
    }
}
