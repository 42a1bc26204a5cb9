package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The episode screen, with the test playing the system's part for its services. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private static final String X = "com.dorvarel.quranabdulrahmanalsudais.";
    /**
     * The second episode's URI is the key under which the cache's position and download state are
     * checked.
     */
    private static final String URL = "http://localhost:8089/podcast/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private SystemPart system;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<Podcast6950_Episode> controller;

    @Before
    public void setUp() throws IOException {
        // The sample feed and audio of stubs/www, asked for at localhost:8089, come from a free port.
        server = new LoopbackServer("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/www" + exchange.getRequestURI().getPath()));
            // Every path is answered with the same content type.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            LoopbackServer.reply(exchange, body);
        });
        // A device with its storage mounted; the player knows each source as a minute of audio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        // The list screen's playlist: the feed expanded by the podcast's playlist manager.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.name = "Podcast6950/podcast_playlist_1";
        seed.itemClassName = X + "Podcast6950_Episode";
        // The seed names the episode activity as its item class, so the expanded items belong to
        // Podcast6950_Episode.
        Podcast6950_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = PlaylistManagerTest.expandIntent(PlaylistManagerTest.PODCAST, R.array.Podcast6950_track_files,
            R.array.Podcast6950_track_titles, R.array.Podcast6950_track_descriptions, R.array.Podcast6950_track_types);
        Robolectric.buildIntentService(Podcast6950_PlaylistManager.class, expand).create().get().onHandleIntent(expand);

        audio = Robolectric.buildService(AudioService.class).create().get();
        // The cache keeps its controller so tearDown can destroy it through the lifecycle; the
        // other services get onDestroy called directly.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Each binder comes from the service's own onBind, so the activity talks to these same
        // objects.
        bind(X + "audio.action.START", AudioService.class, audio.onBind(null));
        bind(X + "AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
        system = new SystemPart(audio, cache, downloader, AudioCacheLoader.class, AudioCacheSaver.class);
    }

    private void bind(String action, Class<?> type, android.os.IBinder binder) {
        // Robolectric answers a bindService whose intent equals this one (same action, component
        // class and no data) by connecting to the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(action, null, app, type), new ComponentName(app, type), binder);
    }

    @After
    public void tearDown() {
        // The activity is torn down first, while the services it is bound to still exist.
        controller.pause().stop().destroy();
        audio.onDestroy();
        cacheController.destroy();
        downloader.onDestroy();
        server.close();
    }

    private Podcast6950_Episode open(int index) {
        // setup runs create, start and resume; TRACK_INDEX is zero-based, so 1 shows as 2 of 3.
        controller = Robolectric.buildActivity(Podcast6950_Episode.class,
            new Intent(app, Podcast6950_Episode.class).putExtra("TRACK_INDEX", index)).setup();
        system.run();
        return controller.get();
    }

    private String text(int id) {
        // Works only for ids whose views are TextViews.
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        system.run();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensTheSecondEpisodeKeepsItOnRotationAndPlaysFromTheSavedPosition() {
        Podcast6950_Episode activity = open(1);
        assertEquals(app.getString(R.string.Podcast6950_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        // Only the year is checked, and the actual text is the failure message, so a locale's date
        // format does not break the check.
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2024"));
        assertEquals("The second sample episode.", text(R.id.description_text));
        // Shows 0:01, matching the expanded item's duration of 1, although the player reports
        // 60000 ms for every source.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.play) && shown(R.id.seekbar));

        // The seek bar dragged while nothing plays: the position is stored and comes back.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(400);
        // setProgress alone does not mark the change as the user's; calling the listener with
        // fromUser true does, and with nothing playing the position goes straight to the cache.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        assertEquals(400, cache.getPosition(URL));
        // recreate destroys and rebuilds the activity as a rotation would; the new instance must
        // show the same track and read 400 back into its seek bar.
        controller.recreate();
        system.run();
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals(400, ((SeekBar) controller.get().findViewById(R.id.seekbar)).getProgress());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(4, audio.getPosition() / 100); // 400 ms, give or take the player's clock
    }

    @Test
    public void playStreamsPauseKeepsThePositionAndPlayResumesThere() {
        open(1);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(URL, audio.getCurrentItem().uri);
        assertFalse(audio.isPlayingCachedFile());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // Five seconds in, the user drags to 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        // Idling the looper for 5 s also moves the shadow player's clock, so 5000 ms / 1000 = 5.
        assertEquals(5, audio.getPosition() / 1000);
        seekBar.setProgress(20000);
        // A user drag while playing seeks the player and stores the new position in the cache:
        // 20000 ms reads as 20 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, audio.getPosition() / 1000);
        assertEquals(20000, cache.getPosition(URL));

        // Two more seconds of play make 20 + 2 = 22 s at the pause, and the seek bar and cache
        // both hold that exact value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        int kept = audio.getPosition();
        assertEquals(22, kept / 1000);
        assertEquals(kept, seekBar.getProgress());
        assertEquals(kept, cache.getPosition(URL));

        // Three idle seconds while paused must not move the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // The player's clock may move a few ms past the resume point.
        int resumed = audio.getPosition();
        // The message shows both values if resuming lands elsewhere.
        assertTrue(resumed + " after " + kept, resumed >= kept && resumed - kept < 100);
    }

    @Test
    public void menusGoToTheCurrentTrackRewindStopAndOpenPreferences() {
        Podcast6950_Episode activity = open(1);
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A new intent for index 0 while index 1 plays: the screen shows the first episode with a
        // play button while the service keeps playing the second.
        controller.newIntent(new Intent(app, Podcast6950_Episode.class).putExtra("TRACK_INDEX", 0));
        system.run();
        assertEquals("1 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.play) && audio.isPlaying());
        assertTrue(menuItem(R.id.goto_current_track).isVisible());

        // Jumps the screen back to the playing episode, so it shows 2 of 3 with the pause button.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        system.run();
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.pause));
        // A long press offers the context menu; its Rewind goes back to the start.
        activity.findViewById(R.id.pause).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is read as the latest dialog's list, and the labels are collected in
        // order so that Rewind is clicked by its text and not by a fixed position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItemAtPosition(i).toString());
        }
        // The full order is asserted, so adding or moving an entry changes this string.
        assertEquals("[Download and play, Download, Stream, Pause, Stop, Rewind]", labels.toString());
        items.performItemClick(null, labels.indexOf("Rewind"), 0);
        system.run();
        // Rewind resets both the player and the stored position to 0.
        assertEquals(0, audio.getPosition() / 1000);
        assertEquals(0, cache.getPosition(URL));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        system.run();
        assertTrue(audio.isStopped() && shown(R.id.play));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        // The preferences screen is the activity the episode screen started last.
        assertEquals(PodcastPreferences.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private android.view.MenuItem menuItem(int id) {
        // invalidateOptionsMenu only schedules a rebuild; idling runs it, so visibility reflects
        // the current state before the item is looked up.
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).getOptionsMenu().findItem(id);
    }

    @Test
    public void downloadFirstDownloadsThenPlaysAndDeleteRemovesTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_FIRST.name()).commit();
        Podcast6950_Episode activity = open(1);
        click(R.id.play);
        // Playback begins only after the download, so the test waits until the service reports
        // playing.
        system.await(() -> audio.isPlaying());
        assertTrue(cache.isDownloaded(URL));
        File file = new File(cache.getFilePath(URL));
        // The length of the served episode file, so the whole body was written.
        assertEquals(2044, file.length());
        assertTrue(audio.isPlayingCachedFile());
        // The item keeps its remote URI as its identity while the cached copy plays.
        assertEquals(URL, audio.getCurrentItem().uri);

        // Once downloaded, the menu offers Delete and hides Download.
        assertTrue(menuItem(R.id.delete).isVisible());
        assertFalse(menuItem(R.id.download).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.delete));
        // Waits until the file is gone and the cache no longer reports it as downloaded.
        system.await(() -> !file.exists() && !cache.isDownloaded(URL));
        assertEquals(app.getString(R.string.status_deleted), text(R.id.status_text));
    }
}
