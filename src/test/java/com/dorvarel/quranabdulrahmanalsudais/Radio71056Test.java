/*
 * Drives the radio screen end to end under Robolectric. A real AudioService instance is bound to
 * the activity, a loopback HTTP server answers the stream status page, and a SystemPart runs the
 * service starts the activity records. Each test taps rows, buttons or menu items, then calls
 * system.run so recorded starts reach the service and the main looper settles before checking
 * service state, row text and control visibility. The track-info tests use statusPage and
 * pageRequests, shared with the server's handler, to pick the page served and to count how often
 * it is asked for.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The radio screen as a user works it: the station list, playing, the controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio71056Test {
    /**
     * The first station's stream; the missing-page test expects the activity to record exactly
     * this string as the URL whose status page failed.
     */
    private static final String STATION1 = "http://localhost:8089/radio/station1.wav";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Counts every hit on the status page path; it is atomic because the handler increments it off
     * the test thread.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Volatile so the server's handler sees what a test sets; while it stays null the handler
     * answers with a null body, the case the missing-page test counts on.
     */
    private volatile String statusPage;
    private LoopbackServer server;
    private AudioService service;
    private SystemPart system;
    private ActivityController<Radio71056> controller;
    private Radio71056 radio;

    @Before
    public void setUp() throws IOException {
        // The stations sit on http://localhost:8089; the JVM's proxy hands those requests to this
        // server's free port. It serves /7.html while statusPage is set.
        server = new LoopbackServer("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            LoopbackServer.reply(exchange, statusPage == null ? null : statusPage.getBytes(StandardCharsets.UTF_8));
        });
        // Every media source reports a 60000 ms duration and no preparation delay, so players
        // prepare without any real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService yields the binder of the service built above, so the activity
        // and the test share one instance; it is registered before the activity is built so a bind
        // made during setup already resolves to it.
        shadowOf(context).setComponentNameAndServiceForBindService(
            new ComponentName(context, AudioService.class), service.onBind(new Intent()));
        // Only this service instance runs recorded starts; starts of any other service are
        // dropped.
        system = new SystemPart(service);
        controller = Robolectric.buildActivity(Radio71056.class).setup();
        radio = controller.get();
        // Lets work posted to the main looper during setup finish before a test looks at the
        // screen.
        SystemPart.idle();
    }

    @After
    public void tearDown() {
        // The activity is taken down first, while the service it uses is still alive; the server
        // closes last.
        controller.pause().stop().destroy();
        service.onDestroy();
        server.close();
    }

    /**
     * Measures and lays out the list at 480 by 2000 pixels on every call so the RecyclerView has
     * created rows for its current data; without a layout getChildAt gives null.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Reads a view inside one row after a fresh layout, so the text reflects the latest adapter
     * state.
     */
    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * A click's effect on the service only lands once the starts it recorded are run, so every
     * control click is followed by system.run.
     */
    private void click(int id) {
        radio.findViewById(id).performClick();
        system.run();
    }

    @Test
    public void listsTheStationsAndTappingOnePlaysIt() {
        // Before anything plays both stations are listed and the pause button is hidden.
        assertEquals(2, list().getChildCount());
        assertEquals("Station 1", rowText(0, R.id.title_text));
        assertEquals("Station 2", rowText(1, R.id.title_text));
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());

        list().getChildAt(1).performClick();
        system.run();

        assertEquals(3, service.playerType);
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8089/radio/station2.wav", service.getCurrentItem().uri);
        // Only the tapped row is marked Playing; the other row's status is empty text.
        assertEquals("Playing", rowText(1, R.id.status_text));
        assertEquals("", rowText(0, R.id.status_text));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsAndOptionsStopAndCycleRepeat() {
        RoboMenu menu = new RoboMenu(radio);
        // The options menu is built into a RoboMenu so the test can see which items exist.
        radio.onCreateOptionsMenu(menu);
        // Sharing is off by a constant flag; the station arrays need no refresh.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));

        list().getChildAt(0).performClick();
        system.run();
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping resets the shown elapsed time to 0:00.
        assertEquals("0:00", ((TextView) radio.findViewById(R.id.time_current)).getText().toString());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Paused, the time blinks, but not while the screen is stopped; back, it blinks again.
        click(R.id.pause);
        View time = radio.findViewById(R.id.time_current);
        controller.pause().stop();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), blinks(time));
        controller.start().resume();
        system.run();
        assertTrue(blinks(time).contains(View.INVISIBLE));
        click(R.id.play);
        // The options menu's stop item must stop playback as the stop button does.
        shadowOf(radio).clickMenuItem(R.id.stop);
        system.run();
        assertEquals(AudioService.State.Stopped, service.getState());

        Playlist playlist = service.getPlaylist();
        String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                                        Playlist.RepeatMode.OFF };
        // Three taps on the repeat indicator step through one track, all tracks and off, each
        // shown with its toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // The menu item sets all-tracks directly instead of advancing the cycle.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Each tap on the shuffle indicator toggles between shuffle and sequential.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.playbackMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.playbackMode);
    }

    /** The time's visibility after each of the next two blink ticks. */
    private static List<Integer> blinks(View time) {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each tick advances the main looper 500 ms; over two ticks a blinking time shows
            // INVISIBLE at least once, while a stopped screen stays VISIBLE both times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        return seen;
    }

    /** Long-presses a row, picks Track info and waits for the info dialog; gives its view. */
    private Dialog trackInfo(int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        // The first context menu entry of a row must be Track info.
        assertEquals("Track info", info.getTitle().toString());
        radio.onContextItemSelected(info);
        // The dialog only shows once the status page load has finished, so the looper runs until
        // the activity's flag is set.
        SystemPart.idleUntil(() -> radio.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStreamStatusPage() throws Exception {
        // Six numbers then the title: 12 current, 1 status (shown as online), 20 peak, 100 max, 9
        // unique, 128 kbps; the title keeps its comma.
        statusPage = "<html><body>12,1,20,100,9,128,Artist - Song, Live</body></html>";
        Dialog dialog = trackInfo(0);

        // The dialog joins its lines with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Station 1" + nl + nl + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("online" + nl + "12 listeners (9 unique)" + nl + "peak 20" + nl + "max 100" + nl + "128 kbps",
                     text(dialog, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("First sample station", text(dialog, R.id.description_text));
    }

    @Test
    public void missingStatusPageShowsEmptyInfoAndIsNotAskedAgain() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Station 1", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // A failed page load leaves only the station name, hides the SHOUTcast block and records
        // the stream URL.
        assertEquals(STATION1, radio.lastFailedUrl);
        assertEquals(1, pageRequests.get());

        dialog.dismiss();
        // Cleared by hand so trackInfo can wait for it to be set again.
        radio.showingTrackInfo = false;
        dialog = trackInfo(0);
        assertEquals("Station 1", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The second request does not fetch the page again for the URL that failed, so the count
        // stays at 1.
        assertEquals(1, pageRequests.get());
    }
}
