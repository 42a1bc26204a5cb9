/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. The latest loaded or
 * expanded playlist is held in a static field shared by all instances, so EXPAND and SAVE work on
 * whatever LOAD, an earlier EXPAND or setCurrentPlaylist left there. Progress goes through
 * setStatus into both a volatile field and private SharedPreferences, so static checks such as
 * isLoading can read it from other components without a service instance. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it flags the running I/O or builder to stop
 * and then stops the service.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6950_PlaylistManager extends IntentService {
    /**
     * Prefix for actions and broadcast names; with its trailing dot removed it is also the
     * SharedPreferences file name, and putStatus and readStatus must both derive it this same way
     * to share the status.
     */
    private static final String ACTION_PREFIX =
        "com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.";

    // extras use a prefix without the Podcast6950 part
    private static final String EXTRA_PREFIX =
        "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.";

    /**
     * Acted on only in onStartCommand; if it reaches onHandleIntent, no branch there matches it
     * and nothing happens.
     */
    private static final
        String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // LOAD
    private static final
        String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final
        String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long: 0 or any negative value turns the staleness check in loadPlaylist off, and a
     * missing extra defaults to 24 hours (86,400,000 ms).
     */
    private static final
        String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // EXPAND
    private static final
        String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The four resource-ID extras name string-array resources; a missing one reads as 0, which is
     * not a valid resource ID, so Resources.getStringArray throws and EXPAND needs all four.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When true, the expanded playlist is passed to savePlaylist under EXTRA_FILENAME; an empty
     * filename turns the save off.
     */
    private static final
        String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance and is reached by other code through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // SAVE
    private static final
        String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // status
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final
        String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so a cancel reaches whichever I/O was started last.
     */
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private static final
        String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final
        String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final
        String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final
        String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast can use it;
     * LocalBroadcastManager delivers only to receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast6950_PlaylistManager() { super("Podcast6950_PlaylistManager"); }

    /**
     * Puts a max age of 0, so a file loaded through this intent is never rejected as stale,
     * whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
            context, Podcast6950_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
     * the load is cancelled, the status stays as the caller set it (onHandleIntent then reports
     * CANCELLED_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistIo();

        if (playlistIo != null) {
            try {
                // The time is taken before the load starts; example: maxAgeMillis 86,400,000 (one
                // day) and a file modified 25 hours earlier give age 90,000,000, which is over the
                // limit and gives STALE.
                long now = System.currentTimeMillis();
                playlistIo.load(Podcast6950_PlaylistManager.this, filename);

                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long lastModified = playlistIo.lastModified;
                    long age = now - lastModified;

                    // A negative age, meaning a modification time later than now, is stale too; a
                    // maxAgeMillis of 0 skips both tests.
                    if ((maxAgeMillis > 0) &&
                        ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException eFNF) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eIO) {
                eIO.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last persisted by putStatus, or UNKNOWN if none was written; valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String name;

        SharedPreferences sp = cw.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            MODE_PRIVATE);

        if ((sp != null) && (sp.contains("STATUS"))) {
            name = sp.getString(
                "STATUS",
                PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts the filename; a null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and sends an error broadcast with that
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write, so onDestroy sees it and leaves this save running.
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistIo(playlist);

        if (playlistIo == null) {
            return;
        }
        try {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch(IOException eIO) {
            eIO.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so setStatus
     * must be called before it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(final String key,
                           final PlaylistStatus playlistStatus)
    {
        SharedPreferences sp = this.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as setStatus returns.
                spe.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status so receivers can tell which step failed; filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(
        String filename,
        String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a running or pending load is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null
            && (playlistIo.isRunning() || playlistIo.isPending()))
        {
            playlistIo.cancelReason =
                Playlist.PlaylistIo.CancelReason.CANCELLED;
        }
        // The builder, unlike the I/O, is cancelled whatever the status.
        if (playlistBuilder != null
            && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over any result: even a playlist that was read is dropped, and
                // CANCELLED_LOADING is broadcast instead.
                if (cancelled ||
                    (playlistIo != null && playlistIo.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(
                            BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load leaves
                        // the previous one in place.
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra(
                            EXTRA_FILENAME, filename);
                        intentBroadcast.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else {
                    // The not-loaded broadcast carries the status set by loadPlaylist, such as
                    // STALE or NOT_FOUND, so receivers can tell a stale file from a missing one.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(
                        BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(
                        EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intentBroadcast);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on the playlist read here, even if setCurrentPlaylist replaces
                // the static field while it runs.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = playlistToExpand.id;
                Playlist playlist = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,0 );
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns the save off; a null filename does not, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(saveFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and name and copies
                        // its description, files, image URL, tracks and owner class name;
                        // addTracks then takes the four arrays and build makes the new playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(
                            playlistToExpand.id,
                            playlistToExpand.name);
                        if (playlistBuilder != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions =
                                res.getStringArray(descriptionsResId);
                            trackTypes =
                                res.getStringArray(trackTypesResId);
                            playlistBuilder.description =
                                playlistToExpand.description;
                            playlistBuilder.files = playlistToExpand.files;
                            playlistBuilder.imageUrl =
                                playlistToExpand.imageUrl;
                            playlistBuilder.tracks = playlistToExpand.tracks;
                            playlistBuilder.itemClassName = playlistToExpand.ownerClassName;
                            playlist = playlistBuilder.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during the build is checked before the result is used, so
                // that playlist is discarded and CANCELLED_EXPANDING is broadcast.
                if ((playlistBuilder != null) &&
                    playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before it is stored, broadcast and
                    // optionally saved.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                        // SAVED or ERROR_SAVING broadcast
                        //is done inside savePlaylist
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistIo != null) {
                playlistIo.cancelReason = Playlist.PlaylistIo.CancelReason.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping leads to onDestroy; the cancel intent is still passed on to super
            // afterwards.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
