/*
 * Runs the podcast and radio playlist managers by building each IntentService with Robolectric and
 * calling onHandleIntent directly. The outcome is read from their local broadcasts, their static
 * current playlist and the status they store. listen registers one recorder for a manager's five
 * result actions. broadcasts idles the main looper so queued broadcasts arrive, cuts each action
 * to its part after the last dot and clears the record, so each call sees only what happened since
 * the previous one. radioPlaylist and expandIntent are also used by the other tests to build the
 * radio playlist and the EXPAND the screens send. tearDown's single unregister removes every
 * filter registered for the recorder, including both from a test that listens to both managers.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, and the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each manager has its own action prefix, while the extras share one prefix for both.
     */
    static final String PODCAST = "com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.";
    static final String RADIO = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.";
    static final String EXTRA = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so broadcasts sent with the default
        // category are matched.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    private List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // An action ending in broadcast.PLAYLIST_LOADED is recorded as PLAYLIST_LOADED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        received.clear();
        return names;
    }

    private void podcast(Intent intent) {
        // create runs onCreate only; onHandleIntent is called on the test thread, so the work is
        // done when this returns.
        Robolectric.buildIntentService(Podcast6950_PlaylistManager.class, intent).create().get()
            .onHandleIntent(intent);
    }

    private Radio71056_PlaylistManager radio(Intent intent) {
        Radio71056_PlaylistManager manager =
            Robolectric.buildIntentService(Radio71056_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    static Playlist radioPlaylist(Context context) {
        // Builds straight from the resource arrays, with no manager or EXPAND involved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio71056/radio_playlist_3";
        return builder.withResources(context, R.array.Radio71056_track_files,
            R.array.Radio71056_track_titles, R.array.Radio71056_track_descriptions,
            R.array.Radio71056_track_types).build();
    }

    /** A manager's EXPAND of the tracks in the four arrays, as the screens send it. */
    static Intent expandIntent(String managerPrefix, int files, int titles, int descriptions, int types) {
        return new Intent(managerPrefix + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", files)
            .putExtra(EXTRA + "TITLES_RES_ID", titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    @Test
    public void expandOfThePodcastFeedGivesItsEpisodesAndTheSavedFileLoadsBackEqual() throws Exception {
        // The podcast arrays point at port 8089 on this machine; the test serves stubs/www there.
        LoopbackServer server = new LoopbackServer("/", exchange -> LoopbackServer.reply(exchange,
            Files.readAllBytes(Paths.get("stubs/www" + exchange.getRequestURI().getPath()))));
        listen(PODCAST);
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.name = "Podcast6950/podcast_playlist_1";
        seed.itemClassName = "com.dorvarel.quranabdulrahmanalsudais.Podcast6950_Episode";
        Podcast6950_PlaylistManager.setCurrentPlaylist(seed.build());
        // The server is closed in finally, so the proxy is put back even if the EXPAND throws.
        try {
            // One intent both expands and saves, which is why a single call gives two broadcasts.
            podcast(expandIntent(PODCAST, R.array.Podcast6950_track_files, R.array.Podcast6950_track_titles,
                    R.array.Podcast6950_track_descriptions, R.array.Podcast6950_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast6950_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            server.close();
        }
        Playlist expanded = Podcast6950_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 2", expanded.getItem(1).title);
        assertEquals("http://localhost:8089/podcast/episode2.wav", expanded.getItem(1).uri);
        // Items carry a date and a duration of 1 beyond the four arrays, filled in during the
        // EXPAND while the server was up.
        assertEquals("Mon, 08 Jan 2024 08:00:00 GMT", expanded.getItem(1).date);
        assertEquals(1, expanded.getItem(1).duration);
        // The expanded list still counts as the seed's playlist, and the seed's itemClassName
        // becomes its ownerClassName.
        assertTrue(expanded.isSamePlaylist(seed.build()));
        assertEquals(seed.itemClassName, expanded.ownerClassName);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());

        podcast(new Intent(PODCAST + "action.LOAD").putExtra(EXTRA + "FILENAME", "Podcast6950_playlist.json"));
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals(PlaylistStatus.FRESH, Podcast6950_PlaylistManager.readStatus(context));
        // LOAD replaces the current playlist with a new object equal in content to the one saved.
        assertNotSame(expanded, Podcast6950_PlaylistManager.getCurrentPlaylist());
        assertTrue(expanded.isEqualTo(Podcast6950_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadOfAMissingFileGivesNotFound() {
        listen(PODCAST);
        // A file that does not exist gives PLAYLIST_NOT_LOADED, and NOT_FOUND is stored as the
        // status.
        podcast(new Intent(PODCAST + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts().toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast6950_PlaylistManager.readStatus(context));
    }

    @Test
    public void radioArraysBuildAPlaylistOfTheirStations() {
        Playlist playlist = radioPlaylist(context);
        // Two stations, so index 1 is the last and index 2 is past the end, where getItem returns
        // null.
        assertEquals(2, playlist.size());
        assertEquals("Station 2", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertNull(playlist.getItem(2));
        // Expandability is judged from the types and files arrays: the radio's are not expandable,
        // the podcast's are.
        assertFalse(Playlist.isExpandable(context, R.array.Radio71056_track_types, R.array.Radio71056_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast6950_track_types, R.array.Podcast6950_track_files));
    }

    @Test
    public void radioSaveLoadsBackEqualAndAnOldFileIsStale() {
        listen(RADIO);
        Playlist playlist = radioPlaylist(context);
        // Index 1 is set before saving so that the load can be checked for restoring it.
        playlist.setCurrentIndex(1);
        Radio71056_PlaylistManager.setCurrentPlaylist(playlist);
        radio(new Intent(RADIO + "action.SAVE").putExtra(EXTRA + "FILENAME", "Radio71056_playlist.json"));
        radio(Radio71056_PlaylistManager.createLoadIntent(context, "Radio71056_playlist.json"));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts().toString());
        Playlist loaded = Radio71056_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.isEqualTo(loaded));
        assertEquals(1, loaded.getCurrentIndex());

        // Backdates the file by 2 * 86400000 = 172800000 ms, twice the one-day limit given to the
        // next LOAD, so the file counts as stale.
        assertTrue(context.getFileStreamPath("Radio71056_playlist.json")
            .setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Built by hand rather than by createLoadIntent so that the age limit can be added.
        radio(new Intent(Radio71056_PlaylistManager.ACTION_LOAD)
            .putExtra(EXTRA + "FILENAME", "Radio71056_playlist.json")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts().toString());
        assertEquals(PlaylistStatus.STALE, Radio71056_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelEndsALoadOrAnExpand() {
        listen(RADIO);
        Radio71056_PlaylistManager.setCurrentPlaylist(radioPlaylist(context));
        radio(new Intent(RADIO + "action.SAVE").putExtra(EXTRA + "FILENAME", "r.json"));
        Intent load = Radio71056_PlaylistManager.createLoadIntent(context, "r.json");
        Radio71056_PlaylistManager manager =
            Robolectric.buildIntentService(Radio71056_PlaylistManager.class, load).create().get();
        // CANCEL arrives through onStartCommand, as the system would deliver it, before the
        // waiting LOAD is handled; that LOAD then ends in ERROR and CANCELLED_LOADING instead of
        // loading.
        manager.onStartCommand(new Intent(RADIO + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        assertEquals("[PLAYLIST_SAVED, ERROR]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio71056_PlaylistManager.readStatus(context));

        // A cancelled podcast EXPAND is reported once, as cancelled.
        listen(PODCAST);
        // The podcast manager is seeded with the radio playlist and given the radio arrays; only
        // the cancellation matters here.
        Podcast6950_PlaylistManager.setCurrentPlaylist(radioPlaylist(context));
        Intent expand = expandIntent(PODCAST, R.array.Radio71056_track_files, R.array.Radio71056_track_titles,
            R.array.Radio71056_track_descriptions, R.array.Radio71056_track_types);
        Podcast6950_PlaylistManager podcastManager =
            Robolectric.buildIntentService(Podcast6950_PlaylistManager.class, expand).create().get();
        // The same order as above: the cancel is taken before the EXPAND runs.
        podcastManager.onStartCommand(new Intent(PODCAST + "action.CANCEL"), 0, 1);
        podcastManager.onHandleIntent(expand);
        assertEquals("[ERROR]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast6950_PlaylistManager.readStatus(context));
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // Three tracks; the descriptions are an array of three nulls.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
            new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[3],
            new String[] {"file", "file", "file"}).build();
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a MANUAL advance from the last index, 2, returns false and
        // keeps the index.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // ONE_TRACK repeats only when a track ends: TRACK_ENDED keeps index 0, while MANUAL still
        // moves on to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 at the end, and previous from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }
}
