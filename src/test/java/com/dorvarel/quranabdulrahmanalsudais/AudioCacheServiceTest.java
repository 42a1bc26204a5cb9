/*
 * Runs AudioCacheService with a real local HTTP server and a real FileDownloader, and records
 * every cache broadcast in received. The SystemPart helper executes the service starts the code
 * under test records, and the tests call its run or await between steps. The static cache-map
 * registry is cleared in setUp so that no test sees another's map. Each test then checks statuses,
 * files on disk, broadcasts and foreground state.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, with the test playing the system: it runs each started service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's actions and extras, so names here match those the service sends.
     */
    private static final String X = "com.dorvarel.quranabdulrahmanalsudais.";
    /**
     * CACHE is the index file the service uses; OLD_CACHE is the older index file that preload
     * merges in and removes.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Podcast6950_cache.dat";

    /**
     * 50 KiB, served in 1024-byte chunks, so a slow download takes 50 chunk writes.
     */
    private final byte[] body = new byte[50 * 1024];
    private final List<Intent> received = new ArrayList<>();
    private LoopbackServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    private FileDownloader downloader;
    private SystemPart system;
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // i * 31 % 251 gives a repeating, non-constant pattern, so a misplaced or dropped
            // chunk fails the byte comparison.
            body[i] = (byte) (i * 31 % 251);
        }
        // Paths ending in .mp3 get the body as audio/mpeg with its exact length, and every other
        // path gets 404. Paths starting with /slow pause 40 ms after each chunk, about 2 s in all,
        // which leaves time to cancel mid-download.
        server = new LoopbackServer("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith(".mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, 1024);
                        out.flush();
                        if (path.startsWith("/slow")) {
                            Thread.sleep(40);
                        }
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        base = "http://localhost:8089/";

        app = RuntimeEnvironment.getApplication();
        // The registry is static and outlives a test, so both names are cleared before the service
        // starts.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(OLD_CACHE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            // Only broadcasts carrying these actions reach the recorder; the downloader's cancel
            // broadcast is listened to as well.
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        // The filter must list every category an intent carries for it to match, so broadcasts
        // sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The downloader is made before the cache service, so SystemPart can hand it the cache
        // service's download starts.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        svc = startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test, so every receiver goes.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed before the downloader and the server, so nothing is still
        // fetching when the port closes.
        controller.destroy();
        downloader.onDestroy();
        server.close();
    }

    private AudioCacheService startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The index name is set before SystemPart runs the starts recorded during creation.
        service.setCurrentFile(CACHE);
        system = new SystemPart(downloader, AudioCacheLoader.class, AudioCacheSaver.class,
            AudioCacheUpdater.class, service);
        // Running the recorded starts here lets the service's first load finish before a test
        // begins.
        system.run();
        return service;
    }

    private Intent broadcast(String action, String url) {
        for (Intent intent : received) {
            // A null url matches any broadcast of the action; otherwise the url may sit in either
            // the source or the file extra, so both are checked. The first match in arrival order
            // is returned.
            if (intent.getAction().equals(X + action) && (url == null || url.equals(intent.getStringExtra(X + "extra.FROM_URI"))
                    || url.equals(intent.getStringExtra(X + "extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            // Collects the status reports for one url in the order they arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "extra.FILE"))) {
                list.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list;
    }

    private Intent downloadIntent(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
    }

    private void download(String url) throws Exception {
        // Each call gets a new start id, as a system start would.
        svc.onStartCommand(downloadIntent(url), 0, ++startId);
        // Waits on the service's own status instead of a broadcast, so it works after received has
        // been cleared.
        system.await(() -> svc.getStatus(url) == CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void downloadsFileWithStatusesBroadcastsNotificationAndAutoplay() throws Exception {
        String url = base + "sura.mp3";
        PendingIntent autoplay = PendingIntent.getService(app, 0,
                new Intent(app, AudioCacheService.class).setAction("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay intent rides with the download; once the file is in, the service must start
        // it.
        svc.onStartCommand(downloadIntent(url).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The notification is up while the download runs and taken down after it ends.
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        assertFalse(shadowOf(svc).isForegroundStopped());
        system.await(() -> broadcast("AudioCache.broadcast.DOWNLOADED", url) != null);

        // The saved file must match the served bytes exactly and lie in the cache directory.
        assertArrayEquals(body, Files.readAllBytes(new File(svc.getFilePath(url)).toPath()));
        assertTrue(svc.getFilePath(url).startsWith(svc.getCacheDirectory() + "/"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, svc.getStatus(url));
        assertTrue(svc.isDownloaded(url));
        // Each status change is broadcast once, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Runs the starts recorded after the download, among them the autoplay intent.
        system.run();
        boolean played = false;
        for (Intent intent : system.started) {
            played |= "test.AUTOPLAY".equals(intent.getAction());
        }
        assertTrue(played);
        // The other service in the process finds the file through the static registry.
        assertEquals(svc.getFilePath(url), AudioCacheService.getCacheMap(CACHE).getFilePath(url));
    }

    @Test
    public void downloadingAgainSaysAlreadyInCacheAndTakesTheNotificationDown() throws Exception {
        String url = base + "sura.mp3";
        download(url);
        received.clear();
        // A second request for a file already on disk returns true, moves the entry to READY and
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(svc.download(url, false));
        system.run();
        assertNotNull(broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", url));
        assertEquals(CacheItem.CacheStatus.READY, svc.getStatus(url));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelRemovesThePartialFile() throws Exception {
        String url = base + "slow.mp3";
        svc.onStartCommand(downloadIntent(url), 0, 1);
        // Waits until part of the file is on disk, so cancel has a partial file to remove.
        system.await(() -> svc.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING && new File(svc.getFilePath(url)).length() > 0);
        svc.cancelDownload(url);
        system.await(() -> svc.getStatus(url) == CacheItem.CacheStatus.CANCELLED);
        // The cancel broadcast comes from the downloader and carries the url.
        assertNotNull(broadcast("FileDownloader.broadcast.CANCELLED", url));
        assertFalse(new File(svc.getFilePath(url)).exists());
        assertFalse(svc.isDownloaded(url));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void failedDownloadGivesErrorWithMessage() throws Exception {
        String url = base + "missing";
        // No .mp3 path makes the server answer 404.
        svc.onStartCommand(downloadIntent(url), 0, 1);
        system.await(() -> svc.getStatus(url) == CacheItem.CacheStatus.ERROR);
        Intent error = broadcast("AudioCache.broadcast.ERROR", url);
        // The error broadcast carries a message that includes the HTTP status.
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(svc.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "sura.mp3";
        download(url);
        File file = new File(svc.getFilePath(url));
        // Deleting goes through the same start path as the system would use.
        svc.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url), 0, 1);
        system.await(() -> broadcast("AudioCache.broadcast.DELETED", url) != null);
        assertFalse(file.exists());
        assertFalse(svc.isDownloaded(url));
    }

    @Test
    public void savedIndexIsReadBackByANewServiceAndSavedOnlyWhenChanged() throws Exception {
        String url = base + "sura.mp3";
        String other = base + "other.mp3";
        download(url);
        String path = svc.getFilePath(url);
        // The clock moves on only when told; a change in the millisecond of the last save is not new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        svc.setPositionAndStatus(url, 12345, CacheItem.CacheStatus.PAUSED);
        svc.setPosition(other, 777);
        // other never downloaded but still gets an entry that must be saved and reloaded.
        svc.setStatus(other, CacheItem.CacheStatus.STOPPED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        received.clear();
        // Passing the service asks for a save, since its map changed after the last save.
        AudioCacheService.requestSaveIfChanged(app, svc);
        system.run();
        assertNotNull(broadcast("AudioCache.broadcast.SAVED", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        system.started.clear();
        // Passing null with nothing changed since the save still records the SAVE_CACHE start, but
        // no saver runs after it.
        AudioCacheService.requestSaveIfChanged(app, null);
        system.run();
        assertEquals(1, system.started.size()); // only the SAVE_CACHE intent; no saver ran

        // Destroying the service and clearing its registry entry stand in for a fresh process, so
        // the new service has to read the index from disk.
        controller.destroy();
        AudioCacheService.registerCacheMap(CACHE, null); // as in a new process
        received.clear();
        AudioCacheService fresh = startCacheService();
        assertNotNull(broadcast("AudioCache.broadcast.LOADED", null));
        // Status, position, downloaded flag and path all come back from the saved file, including
        // the entry that was never downloaded.
        assertEquals(CacheItem.CacheStatus.PAUSED, fresh.getStatus(url));
        assertEquals(12345, fresh.getPosition(url));
        assertTrue(fresh.isDownloaded(url));
        assertEquals(path, fresh.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.STOPPED, fresh.getStatus(other));
        assertEquals(777, fresh.getPosition(other));
    }

    @Test
    public void preloadMergesTheOlderFileAndRetiresIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setPositionAndStatus("old", 5, CacheItem.CacheStatus.PAUSED);
        old.setStatus("both", CacheItem.CacheStatus.STOPPED);
        // The old index is written where the service looks for it, in the app's files directory.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(OLD_CACHE))) {
            old.writeTo(out);
        }
        svc.setStatus("both", CacheItem.CacheStatus.PLAYING);
        // Entries the current map already holds win: "both" stays PLAYING, while "old" comes over
        // from the file.
        svc.preload(OLD_CACHE);
        // The old file is deleted once it has been merged, so its absence marks the end of the
        // merge.
        system.await(() -> !app.getFileStreamPath(OLD_CACHE).exists());
        assertEquals(CacheItem.CacheStatus.PAUSED, svc.getStatus("old"));
        assertEquals(5, svc.getPosition("old"));
        assertEquals(CacheItem.CacheStatus.PLAYING, svc.getStatus("both"));
        assertTrue(AudioCacheService.getCacheMap(CACHE).hasItem("old"));
        // The old name is dropped from the registry while the merged entries sit in the current
        // map.
        assertNull(AudioCacheService.getCacheMap(OLD_CACHE));
        system.started.clear();
        svc.preload(OLD_CACHE);
        system.run();
        // With the old file gone, a second preload records no start at all.
        assertTrue(system.started.isEmpty());
    }
}
