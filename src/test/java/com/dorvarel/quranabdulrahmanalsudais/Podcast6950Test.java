/*
 * Drives the podcast list activity end to end under Robolectric. setUp loads the feed and three
 * episode files from disk into a shared map that a LoopbackServer serves. It then builds the
 * audio, cache and downloader services directly and registers their binders, so the activity's
 * bind calls reach these same instances. Each test starts with the three feed rows shown, acts
 * through views, context menus or the options menu, and uses system.await or system.run to let
 * background work finish before asserting on row text or service state. tearDown takes everything
 * down in reverse order.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The podcast list screen with its services, against a loopback feed and audio server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast6950Test {
    /**
     * The full URI that the cache and the audio service key episode 1 by; its path matches the
     * "/podcast/episode1.wav" key in files.
     */
    static final String EPISODE1 = "http://localhost:8089/podcast/episode1.wav";

    /**
     * The server is built on this same map, and refreshShowsANewEpisodeOnce replaces the feed
     * bytes after setup, so later requests see the edited feed without a restart.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    LoopbackServer server;
    SystemPart system;
    AudioService audio;
    AudioCacheService cache;
    FileDownloader downloader;
    ActivityController<Podcast6950> controller;
    Podcast6950 activity;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"feed.xml", "episode1.wav", "episode2.wav", "episode3.wav"}) {
            // Paths are relative to the working directory; a missing stub file fails setUp with an
            // IOException before anything is built.
            files.put("/podcast/" + name, Files.readAllBytes(Paths.get("stubs/www/podcast/" + name)));
        }
        // The app asks for http://localhost:8089/...; the JVM's proxy hands it to this server.
        server = new LoopbackServer(files);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast6950_cache.dat", null);
        // Every MediaPlayer source reports a 60000 ms duration and a 0 ms preparation delay, so
        // prepare finishes at once with no real audio decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Services are created here rather than through binding, so the test holds the very
        // instances the activity will talk to.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        system = new SystemPart(Podcast6950_PlaylistManager.class, AudioCacheLoader.class, AudioCacheSaver.class,
            AudioCacheUpdater.class, downloader, cache, audio);
        // Robolectric hands back the given binder only for an intent matching this action and
        // component, so these must match what the activity binds with.
        Intent bindAudio = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindAudio, bindAudio.getComponent(), audio.onBind(bindAudio));
        Intent bindCache = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        // setup() takes the activity through create, start and resume, which is when it binds both
        // services and requests the feed.
        controller = Robolectric.buildActivity(Podcast6950.class).setup();
        activity = controller.get();
        // Every test starts only after the feed has been fetched and its three episodes laid out
        // as rows.
        system.await(() -> rows().size() == 3);
    }

    @After
    public void tearDown() {
        // controller is assigned late in setUp; if setUp failed before that, skipping teardown
        // keeps a NullPointerException from hiding the first error.
        if (controller == null) {
            return;
        }
        // The activity goes first so it unbinds before the services are destroyed; system.run lets
        // work queued by that teardown finish, and the server closes last.
        controller.pause().stop().destroy();
        system.run();
        audio.onDestroy();
        cache.onDestroy();
        downloader.onDestroy();
        server.close();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** Each shown row as "title|state". */
    private List<String> rows() {
        // Reads only children currently attached to the RecyclerView, so rows laid out off screen
        // are not counted; an episode with no status reads as "Episode 1|".
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    /** The long-press menu of a row, as the window builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Filling the menu through the item view's createContextMenu reaches the activity's menu
        // code the same way a long press does.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // findViewHolderForAdapterPosition returns null for a position not laid out, which would
        // fail here with a NullPointerException.
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(ContextMenuBuilder menu, int title) {
        // Items are found by their visible title, not by id; a title missing from the menu gives
        // index -1 and getItem throws.
        MenuItem item = menu.getItem(titles(menu).indexOf(activity.getString(title)));
        // The activity must report the item as handled; system.run then lets the work it queued
        // proceed.
        assertTrue(activity.onContextItemSelected(item));
        system.run();
    }

    @Test
    public void opensWithTitleTheFeedsEpisodesAndBothServicesBound() {
        assertEquals(activity.getString(R.string.Podcast6950_activity_title),
            activity.getSupportActionBar().getTitle());
        // Right after loading, no row has a status yet, so each row ends in a bare "|".
        assertEquals("[Episode 1|, Episode 2|, Episode 3|]", rows().toString());
        // One connection for the audio service and one for the cache service.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(audio.getPlaylist().isSamePlaylist(Podcast6950_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void reopenedScreenLoadsTheSavedListWithoutTheServer() throws Exception {
        // With the server stopped, three rows after re-creating the activity can only come from
        // data saved by the first load.
        server.stop();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Podcast6950.class).setup();
        activity = controller.get();
        system.await(() -> rows().size() == 3);
    }

    @Test
    public void tapOnARowOpensTheEpisodeScreenForIt() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast6950_Episode.class.getName(), started.getComponent().getClassName());
        // Clicking adapter position 1 passes index 1, which is the second playlist item, "Episode
        // 2".
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2", Podcast6950_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void downloadPutsTheFileInTheCachePlayPlaysItThenDeleteRemovesIt() throws Exception {
        ContextMenuBuilder menu = contextMenu(0);
        // A row that is not yet downloaded offers exactly these three actions, in this order.
        assertEquals("[" + activity.getString(R.string.audio_context_menu_download_and_play) + ", "
            + activity.getString(R.string.audio_context_menu_download) + ", "
            + activity.getString(R.string.audio_context_menu_stream) + "]", titles(menu).toString());
        choose(menu, R.string.audio_context_menu_download);
        // Waits for both the cache entry and the row's status text, since the row updates
        // separately from the cache.
        system.await(() -> cache.isDownloaded(EPISODE1) && rows().get(0).endsWith(activity.getString(R.string.status_downloaded)));
        File file = new File(cache.getFilePath(EPISODE1));
        // Only the byte count is compared with the served file, not its contents.
        assertTrue(Files.readAllBytes(file.toPath()).length == files.get("/podcast/episode1.wav").length);

        // Once the file is cached the row offers play, and playing it uses the cached file rather
        // than the stream.
        choose(contextMenu(0), R.string.audio_context_menu_play);
        system.await(() -> audio.isPlaying());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingCachedFile());

        menu = contextMenu(0);
        assertTrue(titles(menu).contains(activity.getString(R.string.audio_context_menu_delete)));
        choose(menu, R.string.audio_context_menu_delete);
        // The file goes on a worker thread; the cache entry changes after it on the main thread.
        system.await(() -> !file.exists() && !cache.isDownloaded(EPISODE1));
        // With the cache entry gone, the delete action no longer appears.
        assertFalse(titles(contextMenu(0)).contains(activity.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void streamOnARowMakesTheServicePlayThatEpisode() throws Exception {
        choose(contextMenu(1), R.string.audio_context_menu_stream);
        system.await(() -> audio.isPlaying());
        assertEquals("http://localhost:8089/podcast/episode2.wav", audio.getCurrentItem().uri);
        // While row 1 is playing, its menu offers pause instead of starting it again.
        assertTrue(titles(contextMenu(1)).contains(activity.getString(R.string.audio_context_menu_pause)));
    }

    @Test
    public void barPlaysThenItsPauseButtonPausesAndPlayResumes() throws Exception {
        // With no episode chosen, the bar's play button starts the first episode, as the final
        // assertion shows.
        activity.findViewById(R.id.play).performClick();
        system.await(() -> audio.isPlaying());
        View pause = activity.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        // Pause must leave the service Paused, not stopped, so play resumes the same item rather
        // than picking a new one.
        system.await(() -> audio.getState() == AudioService.State.Paused);
        activity.findViewById(R.id.play).performClick();
        system.await(() -> audio.isPlaying());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
    }

    @Test
    public void refreshShowsANewEpisodeOnce() throws Exception {
        String feed = new String(files.get("/podcast/feed.xml"), "UTF-8");
        // Appends a fourth item before the closing channel tag; episode4.wav is not in the map, as
        // listing needs only its URL.
        files.put("/podcast/feed.xml", feed.replace("</channel>", "<item><title>Episode 4</title>"
            + "<enclosure url=\"http://localhost:8089/podcast/episode4.wav\" type=\"audio/wav\"/></item></channel>")
            .getBytes("UTF-8"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The adapter's count includes items not laid out, unlike rows(); an exact 4 shows the new
        // episode was added once.
        system.await(() -> list().getAdapter().getItemCount() == 4);
        // The RecyclerView's adapter is an ActivityDialogs, which gives access to the parsed
        // items.
        assertEquals("Episode 4", ((ActivityDialogs) list().getAdapter()).getItem(3).title);
        // The service's playlist grows as well, so the list and the player share the refreshed
        // episodes.
        assertEquals(4, audio.getPlaylist().size());
    }

    @Test
    public void refreshWithTheServerStoppedEndsWithoutACrash() throws Exception {
        server.stop();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the request is pending and must
        // collapse once it fails.
        assertTrue(refresh.isActionViewExpanded());
        system.run();
        assertFalse(refresh.isActionViewExpanded());
        // The failure is stored as ERROR_EXPANDING, and the three rows from the earlier load stay
        // on screen.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast6950_PlaylistManager.readStatus(app));
        assertEquals(3, rows().size());
    }

    @Test
    public void repeatButtonCyclesOneAllOff() {
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Records the repeat mode after each click; three clicks step through the full cycle back
        // to OFF.
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            modes.add(audio.getPlaylist().repeatMode);
        }
        assertEquals("[ONE_TRACK, ALL_TRACKS, OFF]", modes.toString());
    }
}
