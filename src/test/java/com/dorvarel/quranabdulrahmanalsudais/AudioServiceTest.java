/*
 * Drives AudioService through direct onStartCommand calls under Robolectric and checks the results
 * through several channels: its local broadcasts, the playlist's state and index, the posted
 * notification and the player. setUp registers a receiver that files track-change indexes and
 * state strings into two lists in arrival order. It then creates the service and produces the
 * radio playlist by handing an EXPAND to the radio playlist manager, whose static current playlist
 * is read back afterwards. The first two tests give the service its playlist with setPlaylist
 * before PLAY; the third lets the PLAY intent carry a LOAD for the manager instead. Every command
 * is followed by idling the main looper, so posted callbacks and broadcasts have landed before
 * anything is asserted.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** AudioService's playback through the PLAY, NEXT, PAUSE and STOP actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The service's extra and broadcast names start with this string, and joined with Radio71056
     * it is also the class the notification must open.
     */
    private static final String PREFIX = "com.dorvarel.quranabdulrahmanalsudais.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Both lists are filled by recorder; a test clears one before a step whose broadcasts it wants
     * to see alone.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Integer> trackChanges = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A track change records its index, or -1 when the extra is absent; every other action
            // is taken as a state change and its possibly null state string is recorded.
            if (intent.getAction().endsWith("TRACK_CHANGED")) {
                trackChanges.add(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
            } else {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
    };

    @Before
    public void setUp() {
        // Every source is reported as 60000 ms long with no preparation delay, so prepare finishes
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        // An intent matches only if all its categories are in the filter, so this keeps broadcasts
        // that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // create runs onCreate only; commands reach the service through send.
        service = Robolectric.buildService(AudioService.class).create().get();
        // As the radio screen's expandPlaylist: a seed naming the screen, expanded by the manager.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.name = "Radio71056/radio_playlist_3";
        seed.itemClassName = PREFIX + "Radio71056";
        Radio71056_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = PlaylistManagerTest.expandIntent(PlaylistManagerTest.RADIO, R.array.Radio71056_track_files,
            R.array.Radio71056_track_titles, R.array.Radio71056_track_descriptions, R.array.Radio71056_track_types);
        // Building the IntentService does not handle the intent, so onHandleIntent is called by
        // hand and the expanded playlist is then read from the manager's static current playlist,
        // which is why the seed is set first.
        Robolectric.buildIntentService(Radio71056_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        playlist = Radio71056_PlaylistManager.getCurrentPlaylist();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    private void send(String action, int index) {
        // Actions that take no track pass -1; flags 0 and startId 1 stand for a plain first
        // delivery.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        // Runs everything the service posted to the main looper, preparation and local broadcasts
        // included, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsNextPausesStopsAndRepeatAllWrapsToTheFirst() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.State.Playing, playlist.state);
        // Starting from nothing reports two states in order: Preparing while the source is
        // prepared, then Playing.
        assertEquals("[Preparing, Playing]", states.toString());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The content intent must reopen the seed's itemClassName with the playing index, 0, as
        // AutoPlayTrack.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Radio71056", open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
        // Playback keeps the service in the foreground with that same notification.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("http://localhost:8089/radio/station2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // Cleared so the next check sees only what the second NEXT broadcasts; the radio playlist
        // has two tracks, so index 1 is its last.
        states.clear();
        send(service.getNextAction(), -1); // the last track, repeat off: it plays on
        assertEquals("[]", states.toString());
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        // Pausing drops the foreground status.
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.State.Stopped, service.getState());

        // PLAY at index 1, the last of two tracks, then NEXT: with ALL_TRACKS the index wraps to 0
        // instead of staying, and the state is Playing again after the earlier STOP.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.state);
    }

    @Test
    public void anotherPlaylistsTrackAtTheSameIndexStartsWhileTheSamePlaylistResumes() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Built from parallel arrays with one entry per track: URI, title, description and type.
        Playlist podcast = new Playlist.PlaylistBuilder("podcast", "Podcast6950/podcast_playlist_1").addTracks(
            new String[] {"http://localhost:8089/podcast/episode1.wav", "http://localhost:8089/podcast/episode2.wav"},
            new String[] {"Episode 1", "Episode 2"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
        service.setPlaylist(podcast);
        // Cleared after the radio track's change so only the switch to the podcast is counted.
        trackChanges.clear();
        send(service.getPlayAction(), 1);
        assertEquals("[1]", trackChanges.toString());
        // player is a private field of the service, read by reflection to see which source it was
        // given.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(DataSource.toDataSource("http://localhost:8089/podcast/episode2.wav"),
            shadowOf(player).getDataSource());
        assertTrue(service.isPlaying());

        // Setting the same playlist again is not a switch: the later PLAY at the same index
        // resumes the paused track, so no second change is recorded.
        service.setPlaylist(podcast);
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        assertEquals("[1]", trackChanges.toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void autoplayIntentLoadsThePlaylistThroughItsManager() {
        Radio71056_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PlaylistManagerTest.RADIO + "action.SAVE")
            .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "auto.json");
        // SAVE writes the current radio playlist to auto.json so that the LOAD below has a file to
        // read.
        Robolectric.buildIntentService(Radio71056_PlaylistManager.class, save).create().get().onHandleIntent(save);
        Intent load = Radio71056_PlaylistManager.createLoadIntent(context, "auto.json");
        // A PLAY for a playlist the service does not hold, naming it by id and manager prefix and
        // carrying the LOAD as a PendingIntent, which the service starts in place of playing at
        // once.
        Intent play = new Intent(service.getPlayAction())
            .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
            .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Radio71056_PlaylistManager.getActionPrefix())
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(
                context, 0, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Robolectric records started services without running them, so the LOAD is taken from the
        // record and handled by hand.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(Radio71056_PlaylistManager.ACTION_LOAD, started.getAction());
        Robolectric.buildIntentService(Radio71056_PlaylistManager.class, started).create().get().onHandleIntent(started);
        // Idling delivers the manager's broadcast, after which the service holds the loaded
        // playlist and plays index 1.
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded playlist is a new object read from the file, so content is compared rather
        // than identity.
        assertTrue(playlist.isEqualTo(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // An EXPAND handled before the LOADED broadcast arrives hands the expanded copy over.
        AudioService other = Robolectric.buildService(AudioService.class).create().get();
        // A second service gets the same PLAY and so waits on its own LOAD.
        other.onStartCommand(play, 0, 1);
        started = shadowOf(context).getNextStartedService();
        Radio71056_PlaylistManager manager =
            Robolectric.buildIntentService(Radio71056_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        // The EXPAND is handled after the LOAD but before the looper runs, so the manager's
        // current playlist is already the expanded copy when the queued broadcasts are delivered.
        manager.onHandleIntent(PlaylistManagerTest.expandIntent(PlaylistManagerTest.RADIO, R.array.Radio71056_track_files,
            R.array.Radio71056_track_titles, R.array.Radio71056_track_descriptions, R.array.Radio71056_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        // The service must end up with the manager's exact object, not an equal copy.
        assertSame(Radio71056_PlaylistManager.getCurrentPlaylist(), other.getPlaylist());
        assertTrue(other.isPlaying());
        // tearDown knows nothing of this second service, so the test destroys it here.
        other.onDestroy();
    }
}
