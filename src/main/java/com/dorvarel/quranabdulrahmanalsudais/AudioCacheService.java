/*
 * Keeps a map of per-URL audio cache entries (playback position, status, downloaded flag, file
 * path) and lets the rest of the app query and change it, either through bound calls or through
 * start intents. Loading, saving, downloading and recording downloads in other cache files are
 * each handed to a separate service (AudioCacheLoader, AudioCacheSaver, FileDownloader,
 * AudioCacheUpdater). Each of those services answers with a local broadcast, which one of the four
 * inner receivers turns into state changes here and a re-broadcast under an AudioCache action. The
 * receivers and public methods share currentCache and currentFileName, the in-flight names
 * savingFileName and loadingFileName that stop duplicate requests, and pendingDownloads with the
 * activeDownloads counter that decide when the foreground download notification ends. Maps reach
 * the saver and loader by file name through the static registry, so a map is registered before its
 * save is started.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-URL queries and updates from AudioCacheApi are delegated to currentCache, with fixed default
 * values when there is no map; the same instance serves start intents in onStartCommand and bound
 * clients through onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static so a map can be found by file name alone through getCacheMap, from any instance or
     * from the worker services given only a FILENAME extra; created on the first registerCacheMap
     * call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file that currentCache belongs to; empty until the first setCurrentFile call,
     * which setCurrentFile handles by merging instead of saving an old file first.
     */
    private String currentFileName = "";
    /**
     * File to load once the save in flight finishes; each saver reply (SAVED, CANCELLED or ERROR)
     * starts loadCache for it and empties it, and loadCache empties it when it starts that same
     * name itself.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight; startSaver refuses a second save of the same name, and the saver
     * receiver ignores replies whose name differs. It holds null until onCreate sets it to "".
     */
    private String savingFileName;
    /**
     * Name of the load in flight; loadCache refuses a repeat of the same name, and only loader
     * replies with this name are reported as cancelled or failed.
     */
    private String loadingFileName;
    /**
     * Time of the last SAVED reply for the current save, in milliseconds; compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped on each status change and after each applied load or merge; a value greater than
     * lastSaveTime means there are unsaved changes.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download was started here or reported as downloading; created lazily and set back
     * to null whenever it empties, so null means nothing is pending. download() returns early for
     * a URL already in it.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast helper, every receiver registration and the status
     * listener go through it, so broadcasts stay inside this app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, receives every status change right after the STATUS_CHANGE broadcast is sent.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts; a delete result becomes a DELETED
     * broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if(deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * The map that all getters and setters act on; replaced by selectCache and by a
     * merge-and-delete load, and null after onDestroy, when the getters return their defaults.
     */
    private AudioCacheMap currentCache;
    /**
     * Attached to every map that becomes current, so its status changes are broadcast and stamp
     * lastChangeTime.
     */
    private AudioCacheApi.StatusListener cacheStatusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet balanced by stopNotification; when it
     * reaches zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Builds a map right away so currentCache is non-null even before onCreate runs; onCreate
     * attaches the status listener to it.
     */
    public AudioCacheService() {
        this.currentCache = new AudioCacheMap(getCacheCapacity(), this.cacheListener);
        this.cacheStatusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
                // This stamp is what makes hasUnsavedChanges true after any status change, so the
                // next saveIfChanged writes the cache.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum name; a receiver can turn it back with
                // CacheItem.CacheStatus.valueOf.
                statusIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.STATUS", status.name());
                statusIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE", url);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
                if(AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(url, status);
                }

            }
        };
    }

    /**
     * Every AudioCacheMap this service creates gets this value as its first constructor argument.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    // Saves the cache directly when the service is at hand, otherwise asks the service to do it.
    static void requestSaveIfChanged(Context context, AudioCacheService service) {
        // Without an instance, a SAVE_CACHE start intent with ONLY_IF_CHANGED set lets
        // onStartCommand skip the save when nothing changed since the last SAVED reply.
        if(service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager has to be set first, because every receiver registration below and
     * every status broadcast uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; below that, the channel id given to
        // the builder is not used. Low importance, hidden on the lock screen, no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor already built a map; it is replaced only when it is null or is
        // AudioCacheMap.EMPTY.
        if(this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getCacheCapacity(), this.cacheListener);
        }

        // Without this listener the current map's status changes would not be broadcast or
        // stamped.
        this.currentCache.statusListener = this.cacheStatusListener;
        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if(this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if every category of the broadcast is in the filter,
            // so broadcasts carrying CATEGORY_DEFAULT need it here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts empty so that no name compares equal to a save in flight.
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Starts empty so that no name compares equal to a load in flight.
                this.loadingFileName = "";
            }
        }

        // Listens for the results of recording downloads in cache files other than the current
        // one.
        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies arriving after this point no longer change the
        // state being torn down.
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the in-flight name means the final saveIfChanged below is not refused as a
            // repeat of an older save of the same file.
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before currentCache is set to null, since startSaver takes this.currentCache;
        // the map stays reachable through the static registry after this service drops it.
        this.saveIfChanged();
        // Detached so the map no longer calls back into the destroyed service.
        if(this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.cacheListener = null;
        }

        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing beyond creating or keeping the
        // service.
        String action = intent.getAction();
        if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; when both are empty,
            // startSaver receives an empty name and does nothing.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally; when true, the save
            // runs only if lastChangeTime is greater than lastSaveTime.
            if(!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        } else if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // loadCache refuses the request if the same name is already loading.
            this.loadCache(fileName);
        } else if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
            // Optional PendingIntent that is sent when the download finishes with autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT");
            this.download(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
            // The boolean result is not passed back to the sender.
            this.deleteCacheItem(url);
        }

        // The service is not restarted after being killed unless new
        // start intents are sent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Stores notfound_<fileName> = true in the private preferences "AudioCacheService"; preload
     * reads this flag and skips the file. An empty or null name stores nothing, and apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * A null map removes the entry, since ConcurrentHashMap does not accept null values; an empty
     * or null name changes nothing.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }

    }

    /**
     * Returns null for an empty or null name, before the registry exists, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null?cacheMaps.get(fileName):null;
    }

    /**
     * Saves the current file only if something changed; with no file selected, startSaver ignores
     * the empty name.
     */
    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.currentCache);
        }

    }

    /**
     * Saves unconditionally, under the given name, whatever map is current at the moment.
     */
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.currentCache);
    }

    /**
     * Needs a non-empty name and a map; a second request for the name already saving is dropped,
     * while a different name replaces savingFileName so the saver receiver then ignores replies
     * for the earlier one.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map must be in the static registry
            // under that name before the saver starts.
            registerCacheMap(fileName, map);
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // On Android O and later the started service must call startForeground shortly after
            // starting; below O, ContextCompat falls back to startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores an empty name or the name already loading; the LOADED, CANCELLED, FILE_NOT_FOUND and
     * ERROR replies arrive later at AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(intent);
            // Clears the queued load when it is this same name, so the saver receiver does not
            // start it a second time.
            if(fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Makes fileName's map current. If no map is registered yet, an empty one (with merge, the
     * current one) is registered and loaded. The LOADED reply then finds it under currentFileName and selects it
     * again with merge.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null) {
            // With merge, the existing map object is reused and registered under the new name, so
            // entries set before any file was chosen carry over; otherwise a fresh empty map is
            // used.
            this.currentCache = merge && this.currentCache != null ? this.currentCache
                : new AudioCacheMap(getCacheCapacity(), this.cacheListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            registerCacheMap(fileName, this.currentCache);
            this.loadCache(fileName);
        } else {
            // An adopted map gets this service's listeners, since it may have been built
            // elsewhere.
            map.cacheListener = this.cacheListener;
            map.statusListener = this.cacheStatusListener;
            // map.merge is called with the previous current map as argument; it is skipped when
            // both are the same object, as on the LOADED reply for a map registered by the branch
            // above.
            if(merge && this.currentCache != null && map != this.currentCache) {
                map.merge(this.currentCache);
            }

            this.currentCache = map;
        }

        // Set after loadCache is called, but before the LOADED reply is handled, so that reply
        // matches currentFileName.
        this.currentFileName = fileName;
    }

    /**
     * Like every setter below, does nothing when there is no current map.
     */
    public final void setPosition(String url, int position) {
        if(this.currentCache != null) {
            this.currentCache.setPosition(url, position);
        }

    }

    /**
     * Example: currentFileName is "" and "a" is selected, so selectCache("a", true) makes the
     * current map a's. Switching from "a" to "b" saves a's map and then selects b without merging.
     * Selecting the current name returns at once, and an empty name is ignored.
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if(this.currentCache != null) {
                if(fileName.equals(this.currentFileName)) {
                    return;
                }

                if(this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.selectCache(fileName, true);
                    return;
                }

                // Registering again makes sure the saver finds this map under the old name even if
                // the registry entry was removed or replaced.
                registerCacheMap(this.currentFileName, this.currentCache);
                this.saveCache(this.currentFileName);
            }

            // With no current map, the old file is not saved and the new one is selected without
            // merge.
            this.selectCache(fileName, false);
        }
    }

    public final void setPositionAndStatus(String url, int position, CacheItem.CacheStatus status) {
        if(this.currentCache != null) {
            this.currentCache.setPositionAndStatus(url, position, status);
        }

    }

    /**
     * The downloaded argument is stored as the entry's downloaded flag.
     */
    public final void setSaved(String url, boolean downloaded) {
        if(this.currentCache != null) {
            this.currentCache.setDownloaded(url, downloaded);
        }

    }

    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if(this.currentCache != null) {
            this.currentCache.setStatus(url, status);
        }

    }

    /**
     * -1 is returned when there is no current map.
     */
    @Override
    public final int getPosition(String url) {
        return this.currentCache != null?this.currentCache.getPosition(url):-1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String url) {
        // NONE is returned when there is no current map.
        return this.currentCache != null?this.currentCache.getStatus(url):CacheItem.CacheStatus.NONE;
    }

    /**
     * Like the getters below, this returns a fixed default ("", false or CacheItem.empty()) when
     * there is no current map.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null?this.currentCache.getDirectory():"";
    }

    public final CacheItem getItem(String url) {
        return this.currentCache != null?this.currentCache.getItem(url):CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        return this.currentCache != null?this.currentCache.hasItem(url):false;
    }

    public final boolean isDownloaded(String url) {
        return this.currentCache != null?this.currentCache.isDownloaded(url):false;
    }

    public final String getFilePath(String url) {
        return this.currentCache != null?this.currentCache.getFilePath(url):"";
    }

    public final String getItemUrl(String url) {
        return this.currentCache != null?this.currentCache.getItemUrl(url):"";
    }

    /**
     * Never overwrites and sends no PendingIntent.
     */
    public final boolean download(String url, boolean autoplay) {
        return this.download(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file on
     * disk, or when a download was started; returns false when there is no map, the URL is empty,
     * or the network is down.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This early return leaves activeDownloads unchanged.
        if(this.isPendingDownload(url)) {
            return true;
        } else {
            // The shared builder's text is reset, since PROGRESS updates fill it with a file name.
            NotificationCompat.Builder builder = this.getNotificationBuilder();
            builder.setContentText("");
            Notification notification = builder.build();
            // Raises activeDownloads before any check; every exit below either balances it with
            // stopNotification(1) or leaves it raised until a downloader reply arrives.
            this.startForegroundNotification(notification);
            if(this.currentCache != null && url != null && url.length() > 0) {
                // The overwrite flag only bypasses this already-cached check; if the flag says
                // downloaded but the file is gone, the code falls through and downloads again.
                if(!overwrite && this.currentCache.isDownloaded(url)) {
                    String path = this.currentCache.getFilePath(url);
                    if((new File(path)).exists()) {
                        this.currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                        this.broadcastAlreadyInCache(url, path);
                        this.stopNotification(1);
                        return true;
                    }
                }

                // When the network is down, control falls through to the stopNotification(1) at
                // the end and false is returned.
                if(NetworkState.isAvailable()) {
                    this.currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                    (new File(this.currentCache.getDirectory())).mkdirs();
                    // The generated file name is stored in the entry first, so getFilePath returns
                    // the target path passed as TO_PATH.
                    String fileName = this.currentCache.createFileName(url);
                    this.currentCache.setFileName(url, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH", this.currentCache.getFilePath(url));
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", autoplay);
                    // Replies carry this cache file name back, so FileDownloaderReceiver can tell
                    // whether a download belongs to the file that is current when it finishes.
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always sent false here, whatever overwrite value this
                    // method was given.
                    downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.dorvarel.quranabdulrahmanalsudais.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloadIntent);
                    // Marked pending only after the start request; the notification count stays
                    // raised until a DOWNLOADED, CANCELLED or ERROR reply calls stopNotification.
                    this.addPendingDownload(url);
                    return true;
                }
            }

            // Balances the increment made by startForegroundNotification above.
            this.stopNotification(1);
            return false;
        }
    }

    /**
     * A null URL or no pending set gives false.
     */
    final boolean isPendingDownload(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * The set is created on first use; receivers set it back to null once it is empty.
     */
    private void addPendingDownload(String url) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(url);
    }

    /**
     * Each call raises the counter; calling startForeground again with the same id replaces the
     * shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; the status change comes back later through
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if(this.currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = this.currentCache.getStatus(url);
            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
                intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }

    }

    /**
     * Skips files flagged notfound and the current file; any other file goes to the loader with
     * MERGE_AND_DELETE. Its LOADED reply merges it into the current map, deletes the file and
     * flags it notfound, so each file is merged at most once.
     */
    public final void preload(String fileName) {
        if(fileName.length() > 0) {
            boolean notFound = false;
            if(fileName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if(!notFound) {
                if(!fileName.equals(this.currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
                    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }

            }
        }
    }

    /**
     * Needs a current map, a non-empty URL, an available network and a downloaded entry. True only
     * means the request was taken: an empty path does nothing, a missing file is marked not
     * downloaded at once without a broadcast, and an existing file is deleted asynchronously.
     */
    public final boolean deleteCacheItem(final String url) {
        if(this.currentCache != null && url != null && url.length() > 0 && NetworkState.isAvailable() && this.currentCache.isDownloaded(url)) {
            final String path = this.currentCache.getFilePath(url);
            if(path != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if(deleted) {
                                AudioCacheService.this.currentCache.setDownloaded(url, false);
                                AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                } else {
                    this.currentCache.setDownloaded(url, false);
                    this.currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The CANCELLED broadcast carries the cache file name of the save or load that was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, sends an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Download results are broadcast with both the source URL and the local path.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with a change at 1000 ms and a save at 900 ms the result is true; both start at 0,
     * so it is false until the first change, and equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every download and progress update; the channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Example: two downloads raise the count to 2; the first reply drops it to 1 and the
     * notification stays, the second drops it to 0. Extra replies are clamped to 0.
     */
    private void stopNotification(int count) {
        this.activeDownloads -= count;
        if(this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // A save runs whenever the last download ends, then the notification is removed with
            // the foreground state.
            this.saveIfChanged();
            this.stopForeground(true);
        }

    }

    // Returns the part after the last '/' or, failing that, the last '\'.
    private static String getFileNameFromPath(String path) {
        // Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", "a\\b/c" gives "c", and a
        // path with no separator is returned unchanged.
        if(path == null) {
            return "";
        }

        int separator = path.lastIndexOf('/');
        if(separator < 0) {
            separator = path.lastIndexOf('\\');
        }

        if(separator >= 0) {
            path = path.substring(separator + 1);
        }

        return path;
    }

    /**
     * Replies for loads started by loadCache are applied only when they match the current or
     * loading file; replies flagged MERGE_AND_DELETE come from preload and are handled apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                // A LOADED reply without a file name is ignored.
                if(fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    // Merge the loaded cache into the current one, then drop its file.
                    boolean merged = false;
                    // Merging the current file into itself is skipped.
                    if(fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                        // If no map is registered under the loaded name, nothing is merged and no
                        // LOADED broadcast is sent.
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                        if(loadedMap != null) {
                            loadedMap.cacheListener = AudioCacheService.this.cacheListener;
                            loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;
                            if(loadedMap != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                loadedMap.merge(AudioCacheService.this.currentCache);
                            }

                            // The merged map replaces the current file's registry entry, so a
                            // later save of currentFileName writes it.
                            AudioCacheService.this.currentCache = loadedMap;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                            // getFileStreamPath points into the app's private files directory; the
                            // merged file is deleted asynchronously.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                            String cachePath = cacheFile.getAbsolutePath();
                            if(cacheFile.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean deleted) {
                                        // The result is not used.
                                    }
                                });
                                deleter.execute(cachePath);
                            }

                            // Flagged so preload never loads this file again, and its map is
                            // dropped from the registry.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if(fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(fileName);
                            }

                            merged = true;
                        }
                    }

                    if(merged) {
                        // Stamped so the next saveIfChanged writes the merged entries.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                } else if(fileName.equals(AudioCacheService.this.currentFileName)) {
                    // Adopts the registered map and, since merge is set, passes the previous
                    // current map to merge unless both are the same object.
                    AudioCacheService.this.selectCache(fileName, true);
                    if(fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }

                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    // Cleared so a later loadCache of this name is accepted.
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                // Reported only when it matches the load in flight.
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.MERGE_AND_DELETE", false);
                // For a preload, the missing file is flagged so preload skips it later, with no
                // broadcast; for a normal load, a generic ERROR is broadcast.
                if(mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.MERGE_AND_DELETE", false);
                // Errors of preload loads are not reported.
                if(!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Each outcome is acted on only if its name matches the save in flight; after any of the
     * three, a queued load in pendingFileName starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // From here hasUnsavedChanges is false until the next status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save is reported as a generic ERROR with an empty FILE.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * isCurrentCache is true when the reply names the current file; replies for other files still
     * update the current map if it already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if(cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrentCache = true;
            }

            String url;
            String path;
            if("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                // The DOWNLOADING branch is a separate if; the chain below also sees this action
                // but matches none of its branches.
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(url))) {
                    path = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // Added again so repeated download() calls for this URL return early.
                    AudioCacheService.this.addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrentCache || AudioCacheService.this.currentCache.hasItem(url)) {
                        path = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH");
                        // The entry is flagged downloaded before its status changes, so listeners
                        // woken by the status change see the flag set.
                        AudioCacheService.this.currentCache.setDownloaded(url, true);
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
                        // A PendingIntent whose owner cancelled it throws CanceledException, which
                        // is ignored.
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removal, because removing the URL would make
                        // isPendingDownload false.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPendingDownload(url);
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, path);
                        // Example: a download started here raised the count to 1 and added the
                        // URL; this reply removes it and stopNotification(1) brings the count to
                        // 0, ending the foreground state.
                        if(wasPending) {
                            AudioCacheService.this.stopNotification(1);
                        }
                    }

                    // Runs even when the block above also updated the current map; the updater's
                    // SAVED reply balances the notification only if the URL is still pending.
                    if(!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        path = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH");
                        if(cacheFileName != null && cacheFileName.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copying all extras forwards AUTOPLAY and AUTOPLAY_INTENT to the
                                // updater too.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.KEY", url);
                            updaterIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                    // Progress for URLs unrelated to the current cache is ignored.
                    if(url == null || url.length() <= 0 || !isCurrentCache && !AudioCacheService.this.currentCache.hasItem(url)) {
                        return;
                    }

                    long progressBytes = intent.getLongExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TO_PATH");
                    String fileName = path != null?AudioCacheService.getFileNameFromPath(path):"";
                    // Example: 5,000,000 total and 1,250,000 progress bytes show a quarter-full
                    // bar; a missing TOTAL_BYTES gives max 0, and values above Integer.MAX_VALUE
                    // wrap when cast to int.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification itself.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                } else if("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                    if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(url))) {
                        // Cleanup and counter decrement follow the same rule as for DOWNLOADED.
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if(isCurrentCache || AudioCacheService.this.isPendingDownload(url)) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(url);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.stopNotification(1);
                        }
                    }
                } else if("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.ERROR".equals(action)) {
                    url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                    if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.hasItem(url))) {
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // The downloader's message is forwarded when present; otherwise a generic
                        // ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE", url);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if(isCurrentCache || AudioCacheService.this.isPendingDownload(url)) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(url);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.stopNotification(1);
                        }
                    }
                }
            }

        }
    }

    /**
     * Replies are matched by the KEY extra, the URL passed in the forwarded intent; only URLs
     * still pending change the notification count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.KEY");
                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent forwarded with the extras; a cancelled one
                    // is ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending URL is removed and
                    // decrements the notification count.
                    if(AudioCacheService.this.isPendingDownload(url)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, path);
                        AudioCacheService.this.stopNotification(1);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.KEY");
                // A cancelled or failed update sends no broadcast; it only clears the pending URL
                // and balances the count.
                if(url != null && url.length() > 0 && AudioCacheService.this.isPendingDownload(url)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.stopNotification(1);
                }
            } else if("com.dorvarel.quranabdulrahmanalsudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.KEY");
                if(url != null && url.length() > 0 && AudioCacheService.this.isPendingDownload(url)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.stopNotification(1);
                }
            }

        }
    }
}
