/*
 * Runs the podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through an ActivityDialogs adapter, and drives playback, downloads, ringtone setting and sharing
 * for its episodes. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService; both are bound in onStart and released in onStop, and while one is unbound
 * most actions fall back to startService intents. The playlist comes from
 * Podcast6950_PlaylistManager, which this screen asks by intent to load, expand or save, and which
 * answers with local broadcasts handled by PlaylistManagerReceiver. The playlist field is handed
 * to the adapter, the audio service and the manager's setCurrentPlaylist at different points, and
 * CacheSyncTask reconciles it in the background with the cache entries and files whenever a
 * service or the cache file becomes available.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * refreshPlaylistView passes this activity three times to the adapter, so the TrackViewHolder
 * callbacks it implements, onEpisodeSelected and populateContextMenu, are called from the list
 * rows. Lifecycle order matters here: onCreate creates the broadcast manager and the list, onStart
 * binds both services and registers the four receivers, and onStop undoes all of it. Any code that
 * touches audioService or audioCacheService must therefore cope with them being null between
 * onStop and the next connection callback.
 */
public class Podcast6950 extends AndromoActivity implements View.OnClickListener,
    TrackViewHolder.ItemClickListener, TrackViewHolder.ContextMenuListener, ActivityDialogs.PermissionListener,
    ActivityDialogs.SettingsListener {

    /**
     * Gates only the Download and Download-and-play entries in populateContextMenu; Cancel
     * download, Stream and the playback entries are offered regardless of this flag.
     */
    private static final boolean downloadEnabled = true;

    /**
     * getDefaultRepeatMode returns this value, and PlaylistManagerReceiver writes it into every
     * playlist the manager delivers, so a repeat mode chosen on the previous playlist object
     * becomes OFF again when a new one is loaded or expanded. The repeat indicator also starts its
     * cycle from it when there is no playlist.
     */
    private static final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
    /**
     * Returned by getPlayOrder, and so used as the playback mode of playlists built in onCreate
     * and expandPlaylist and of those delivered by the manager.
     */
    private static final Playlist.ShuffleMode defaultPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * Set as the cache service's current file on every bind, and on every onStart while still
     * bound, just before Podcast6950_cache.dat is preloaded. A LOADED broadcast naming either of
     * these two files starts a new CacheSyncTask.
     */
    private static final String audioCacheFileName = "audio_cache.dat";

    // Player type passed to the audio service
    private static final int PODCAST_PLAYER_TYPE = 2;

    // Context menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * The three SET_AS values double as permission request codes: requestRingtoneWithPermission
     * passes them to requestPermissions, and onRequestPermissionsResult switches on them to pick
     * the RingtoneManager type, handing any other code to the superclass.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int SHOW_INFO = 6;
    /**
     * Every context menu entry uses one of these values as its group id and the list position as
     * its item id, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    // Request code of the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog calls. AUDIO_DIALOG_GET_TRACK_INFO shows a progress dialog
     * whose onPrepareDialog starts the metadata load; when the load reports back, showTrackInfo
     * removes it and shows AUDIO_DIALOG_TRACK_INFO.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_GET_TRACK_INFO = 3;

    // SharedPreferences keys for the saved playlist state
    private static final String playerStatePrefKey = "playerState";
    /**
     * saveListState writes the playlist state name and the current index under these keys in the
     * activity's private preferences, next to the list scroll index.
     */
    private static final String currentTrackPrefKey = "currentTrack";

    /**
     * Stays -1 until onCreate reads ActivityInfo.getIndex; the share actions pass it to
     * ActivityInfo.getTitle for their fallback text.
     */
    int activityIndex = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the activity
     * uses the material theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker =
        new AndromoActivity.ThemeChecker();

    /**
     * The prefix is lower-cased, so the result is podcast_event.
     */
    static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    // Toolbar background colour reported by onToolbarSwatchReady (-1 is ignored)
    private int toolbarSwatch;

    // Audio service and binding
    private AudioService audioService;
    /**
     * Non-null only from cacheServiceConnection's onServiceConnected until onStop. While it is
     * null, download and delete send intents to AudioCacheService instead of calling it, and
     * populateContextMenu adds nothing but the share entry.
     */
    private AudioCacheService audioCacheService;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBindRequested is set when bindService is called and cleared only in onStop, so
     * onStart does not issue a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The cache service uses the same pair of flags; onStop resets both together with the service
     * reference after unbinding.
     */
    private boolean cacheBound; // Whether the cache store service is bound
    private boolean cacheBindRequested; // Whether the cache store service is bind requested
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the support library calls when the
     * activity is recreated for a configuration change, and cleared again in each onPause.
     */
    private boolean retainingInstance;

    // Audio cache service receiver
    private AudioCacheServiceReceiver audioCacheReceiver;

    // Audio service receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Ringtone service receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate, before onStart registers the four receivers with it and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Play service connection object
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service. The result is checked for
            // null below before any playlist is handed over.
            audioService = (AudioService) binder.serviceReference.get();

            // Set the bound flag
            serviceBound = true;

            // If the service already holds a non-empty playlist, this activity switches to the
            // object the service returned only when isSamePlaylist matches, so the list shows the
            // track that is really playing; an unrelated playlist is left playing untouched. If
            // the service has no playlist or an empty one, this activity's playlist is handed to
            // it instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.reload(true);
                        ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.reload(true);
                }
                // Sync the playlist with the cache service information
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Play the selected track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Call onPrepareOptionsMenu so the overflow menu can be rebuilt
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache store service connection object
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The current file is set before the preload so both reach the freshly bound service;
            // onStart repeats the same pair when the service is still bound from an earlier start.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // Set the bound flag
            cacheBound = true;

            // Set the current file
            audioCacheService.setCurrentFile(audioCacheFileName);
            audioCacheService.preload("Podcast6950_cache.dat");

            // Only done when the service plays this same playlist, since AudioServiceReceiver
            // drops every broadcast unless isPlayingThisPlaylist holds.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Have the audio service broadcast its state, track and now-playing text again
                audioService.reload(true);
            }
            // The adapter exists only after refreshPlaylistView has run. A playlist that is still
            // loading gets the cache service later, when refreshPlaylistView creates or updates
            // the adapter with audioCacheService.
            ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Sync the playlist with the cache service information
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the adapter's service reference keeps list rows from querying a service
            // that has gone away.
            cacheBound = false;
            cacheSnapshot = null;
            ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Inflated by onCreateDialog for AUDIO_DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset into trackInfoScrollY.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The item whose information is being fetched, non-null while the progress dialog is up. It is
     * parcelled into the saved state, and onCreate treats a restored one like a visible info
     * dialog when it chooses the maximum age for loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info query reported an error. isNotLastFailedUrl then
     * skips querying it again and the dialog shows empty data; a successful query clears it. It is
     * saved and restored across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. The strings below hold the
     * dialog's contents so onPrepareDialog can rebuild it after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean blinkVisible = false;

    // Blinks the current time
    private RepeatingTask currentTimeBlinker = new RepeatingTask(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Flash the time
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Each run shows or hides the time view according to blinkVisible and then
                    // flips the flag, so consecutive runs alternate; nothing happens until the
                    // time view has been found by setCurrentTimeText.
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Last text passed to setStatusText; saved in onSaveInstanceState and applied again in
     * onCreate.
     */
    private String statusText;

    // Handler used to run UI updates on the main thread
    private final Handler uiHandler = new Handler();

    // The playlist
    private Playlist playlist;

    // Cache snapshot
    private AudioCacheApi cacheSnapshot;

    /**
     * autoPlayPending asks for track 0, autoPlayTrack (from the launch intent) for a given index.
     * Both are consumed by whichever of onServiceConnected and refreshPlaylistView is first able
     * to play.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // Permission request tracking.
    private int pendingPermissionCode = -1;
    /**
     * -1 in both means no request is pending. They carry the chosen action and track across the
     * asynchronous settings screen and permission dialog; the result, deny and cancel paths reset
     * them to -1.
     */
    private int pendingPermissionTrack = -1;

    // Play mode from the podcast preferences
    private PlayMode playbackMode = PlayMode.STREAM;

    // Toast object
    private Toast toast = null;

    // Recycler view used for display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action menu item and the progress action view
    private MenuItem refreshMenuItem;
    /**
     * True when showProgress ran before the refresh menu item existed. onCreateOptionsMenu replays
     * it once the item is found, and the flag is saved across recreation.
     */
    private boolean progressActionPending;
    private boolean needRefreshAction; // Whether the refresh item stays in the options menu (expandable playlists)

    /**
     * seekBar and trackTitleView are dropped in onStop; trackTitleView and timeCurrentView are
     * looked up lazily by setStatusText and setCurrentTimeText.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private int lastPlayedPosition = -536870913;
    private int lastKnownPosition = -536870913;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true the
     * playlist goes through the manager: loaded in onCreate, expanded on refresh, saved in onStop
     * and reloaded in onRestart. When false, onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;

    // Action items managed from code
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Rotation of the default display as read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the seek bar unchanged while the time shows
                    // 0:00. The runnable posts itself again one second later only while the
                    // service is playing, so a pause or stop ends the loop after at most one more
                    // run.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Continue
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * No update flag, so an existing PendingIntent with the same request code and an equal intent is
     * returned as it is, extras included. Callers pass a fresh NotificationIds value to get a
     * distinct one.
     */
    static PendingIntent buildPendingPlayIntent(final Context context, final Playlist playlist,
        final int trackIndex, final String title, final int requestCode) {
        // On Android M and later the PendingIntent is made immutable; older versions get no flags.
        // The wrapped intent from buildPlayIntent carries a second, nested PendingIntent for
        // loading the playlist.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent,
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService with the track index, PODCAST_PLAYER_TYPE, the
     * playlist id when a playlist is given, the playlist manager's action prefix and the title
     * when it is non-empty. It also embeds a PendingIntent that starts the manager's load of
     * Podcast6950_playlist.json.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
        final int trackIndex, final String title) {
        Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PLAY", null, context,
                                   AudioService.class);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast6950_PlaylistManager.getActionPrefix());
        if (title != null && title.isEmpty() == false) {
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TITLE", title);
        }
        Intent loadIntent = Podcast6950_PlaylistManager.newLoadIntent(
                                context, "Podcast6950_playlist.json");
        // The embedded load intent takes its own NotificationIds request code, the same way
        // callers of buildPendingPlayIntent pass a fresh one for the outer intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                                              context, NotificationIds.next(), loadIntent,
                                              Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    // Build a descriptive string for a track.
    private String describeTrack(final AudioItem item) {
        // Builds the title, a bracketed list of the non-empty artist, album and formatted date, a
        // space and the uri, then wraps it in R.string.listening_to. Example: title T, artist A,
        // album B and no date give T (A, B), a space, then the uri; with only a date the brackets
        // hold just the date. Without a title the description is the uri alone, or empty, and the
        // wrap is applied in every case.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            // The stored date string is parsed by Timestamps.parse and shown as an
                            // abbreviated date through DateUtils, formatted for this context's
                            // locale.
                            Date releaseDate = Timestamps.parse(date);
                            title += ", " + DateUtils.formatDateTime(this,
                                                releaseDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveDate) {
                                Date releaseDate = Timestamps.parse(date);
                                title += ", " + DateUtils.formatDateTime(this,
                                                    releaseDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveDate) {
                                Date releaseDate = Timestamps.parse(date);
                                title += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                                                  DateUtils.FORMAT_SHOW_DATE
                                                                  | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to,
                         description);
    }

    // Ask for permission to save a ringtone and trigger the save process.
    private void requestRingtoneWithPermission(int requestCode, int trackIndex) {
        // The pending action is recorded first because both permission paths finish
        // asynchronously. Without storage permission it shows the rationale dialog or asks
        // directly, and onRequestPermissionsResult later calls setRingtone; with the permission
        // already granted it calls setRingtone at once and clears the pending values.
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using pendingPermissionCode as it stands when tapped.
                // Cancel, or dismissing the dialog, clears the pending request so no ringtone is
                // set.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user for permission.
                                ActivityCompat.requestPermissions(Podcast6950.this,
                                                                  new String[] {
                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the pending call
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel the pending call
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
                // For callback see onRequestPermissionsResult()
            }
        } else {
            // The user already granted permission to save the file
            switch (requestCode) {
            case SET_AS_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Forget the pending request
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts in setRingtone;
     * any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId = -1;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    // Fetch the playlist by starting a service
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file, accepting a copy up to
        // maxAgeMillis old. The answer arrives in PlaylistManagerReceiver: PLAYLIST_LOADED adopts
        // the playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.action.LOAD",
                                   null, this, Podcast6950_PlaylistManager.class);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME",
                        "Podcast6950_playlist.json");
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    // Expand the playlist by starting a service
    private void expandPlaylist() {
        // Asks the manager to build the playlist again from the four resource arrays and to save
        // it afterwards. A template playlist with the same name, type, modes and item class is
        // placed in the manager through setCurrentPlaylist before the service starts; the intent
        // itself carries only the resource ids, the file name and the save flag. The spinner shown
        // here is hidden by PLAYLIST_EXPANDED or by an ERROR broadcast with status
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Podcast6950_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast6950/podcast_playlist_1";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.playbackMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.dorvarel.quranabdulrahmanalsudais.Podcast6950_Episode";
        Podcast6950_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast6950_track_files);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast6950_track_titles);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast6950_track_descriptions);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast6950_track_types);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME",
                        "Podcast6950_playlist.json");
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh spinner
        showProgress();
    }

    // Hand the playlist to the audio service, keeping the current track if the service plays it
    protected final void syncPlaylist(final Playlist playlist) {
        // Worked case for the index carry-over: the service's playlist shares the incoming id but
        // differs from this.playlist, and the service plays item X. If X sits at index 5 of the
        // incoming playlist, found by item or else by uri, the incoming current index becomes 5.
        // Whenever the service had a playlist and the method goes on, the service's state is
        // copied into playlist.state; with no service playlist the incoming one is handed over as
        // it is.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Only when the service's playlist is not equal to this.playlist (Playlist.isEqualTo
                // compares id, tracks and titles, not identity) but has the incoming playlist's id
                // is the current position carried into the incoming playlist. An unrelated
                // playlist in the service makes the method return without replacing it.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // incoming playlist, and the result is applied only when playlist.isValidIndex
                    // accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                                                               audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }

    @Override
    public final void onEpisodeSelected(int position) {
        // Launch the episode activity
        if (position < 0) {
            return;
        }
        // Negative positions are ignored. The episode screen gets only the index in its intent;
        // the playlist itself goes through the manager's static setCurrentPlaylist, and the launch
        // runs through PlaybackNotifier.showAdThen wrapped in an IntentLauncher. CLEAR_TOP brings
        // back an episode screen already in the task instead of stacking a new one on top.
        Intent intent = new Intent(this, Podcast6950_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast6950_PlaylistManager.setCurrentPlaylist(playlist);
        PlaybackNotifier.showAdThen(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Only a valid position gets entries, and apart from Share every entry needs the cache
        // service. The first branch covers downloadable remote items not yet downloaded and builds
        // download, cancel, stream and control entries from their cache status. The second covers
        // local, non-downloadable or downloaded items and builds play, control and delete entries
        // from playlist.state.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean itemIsCurrent;
                if (item != null && item.isDownloadable() && item.isLocal() == false &&
                    audioCacheService.isDownloaded(item.uri) == false) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // status is assigned inside the condition, so the later comparisons reuse
                        // that one getStatus result. Example: a STREAMING item passes this test
                        // and gets Download but not Download and play, and the stream test below
                        // rejects it.
                        boolean canDownload = audioCacheService != null &&
                                              (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED &&
                                              status != CacheItem.CacheStatus.DOWNLOADING &&
                                              status != CacheItem.CacheStatus.DOWNLOADED &&
                                              status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                    DOWNLOAD_AND_PLAY,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                DOWNLOAD, position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                        }
                    }
                    boolean isCurrentlyDownloading = audioCacheService != null &&
                                                     audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isCurrentlyDownloading) {
                        menu.add(CANCEL_DOWNLOAD, position, Menu.NONE,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream = audioCacheService != null &&
                                        (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING &&
                                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                        streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(STREAM, position, Menu.NONE,
                                 R.string.audio_context_menu_stream);
                    }
                    // An item is current only when the service is bound, plays this same playlist
                    // and that playlist's current index is this position. Pause needs it playing,
                    // Stop needs it playing or paused, and Rewind needs a service position above
                    // zero; a non-current item gets Rewind when the cache holds a saved position
                    // above zero.
                    itemIsCurrent = audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position);
                    if (itemIsCurrent && audioService.isPlaying()) {
                        menu.add(PAUSE, position, Menu.NONE,
                                 R.string.audio_context_menu_pause);
                    }
                    if (itemIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP, position, Menu.NONE,
                                 R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, position, Menu.NONE,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(REWIND, position, Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    itemIsCurrent = audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position);
                    // This branch reads playlist.state, the state adopted from or copied from the
                    // service, instead of asking the service. Play is offered unless this is the
                    // current track and the state is Playing.
                    AudioService.State state = playlist.state;
                    if (itemIsCurrent == false || state != AudioService.State.Playing) {
                        menu.add(PLAY, position, Menu.NONE,
                                 R.string.audio_context_menu_play);
                    }
                    if (itemIsCurrent) {
                        if (state == AudioService.State.Playing
                            || state == AudioService.State.Preparing) {
                            menu.add(PAUSE, position, Menu.NONE,
                                     R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.State.Stopped) {
                            menu.add(STOP, position, Menu.NONE,
                                     R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, position, Menu.NONE,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(REWIND, position, Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as downloaded.
                    boolean isDownloaded = item != null && audioCacheService.isDownloaded(
                                               item.uri);
                    if (isDownloaded) {
                        menu.add(DELETE, position, Menu.NONE,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(SHARE, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position, and -1 goes straight to the superclass. Every handled
        // group returns true, even when its guard skipped the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // The ringtone entries act only when their allowed flag is set and then pass two gates
            // in order: without write-settings access the settings screen opens first and
            // onActivityResult resumes the request; with it the storage permission step in
            // requestRingtoneWithPermission follows.
            case SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsWithPermission(SET_AS_RINGTONE, position);
                    }
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsWithPermission(SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsWithPermission(SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            case SHOW_INFO:
                // Only remembers the item and shows the progress dialog; onPrepareDialog then
                // starts the actual load.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams are skipped. With the cache service bound the download starts
                    // directly with the pending play intent; otherwise a DOWNLOAD intent carries
                    // the uri, AUTOPLAY true and the same pending intent to the service.
                    if (audioItem != null && audioItem.isDownloadable() &&
                        audioItem.type.isLiveStream() == false) {
                        // Every download gets a fresh request code. No update flag is set,
                        // so an earlier PendingIntent with the same code and an equal intent would
                        // be reused with its old extras.
                        PendingIntent pendingIntent = buildPendingPlayIntent(
                                                          this, playlist, position,
                                                          audioItem.title, NotificationIds.next());
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY",
                                                        true);
                                downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            // Analytics event hooks
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        audioItem.type.isLiveStream() == false) {
                        // Same as Download and play, without autoplay and without a play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY",
                                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound service, or through a DELETE intent while it
                        // is unbound; the DELETED broadcast then shows a toast if the uri belongs
                        // to this playlist.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI",
                                                  audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case PLAY:
            // Play and Stream both call playTrack; nothing passed to the service tells which of
            // the two was chosen.
            case STREAM:
                playTrack(position);
                // Analytics event hooks
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE:
                // Pause and Stop act only on the current track of this playlist in the service.
                // reload(true) runs first, then the action is sent as a service intent built from
                // the service's own action string.
                boolean isPlaylistService = audioService != null && playlist != null &&
                                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentTrack(position);
                if (isPlaylistService) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.reload(true);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP:
                isPlaylistService = audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position);
                if (isPlaylistService) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.reload(true);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track the player seeks to 0 and the cached position is reset; for
            // any other track only the cached position is reset. Because playTrack takes SEEK_TO
            // from that cached position, the next play then starts from 0. The list is redrawn
            // only when one of these happened.
            case REWIND:
                if (audioService != null && playlist != null) {
                    isPlaylistService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentTrack(position);
                    boolean updated = false;
                    if (isPlaylistService) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.reload(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case SHARE:
                // Share builds its text from describeTrack and falls back to the activity title
                // when that text is empty; a missing item or playlist shows an error toast and
                // sends nothing.
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String trackDescription = describeTrack(audioItem);
                        if (trackDescription.length() == 0) {
                            trackDescription =
                                getString(R.string.listening_to,
                                          ActivityInfo.getTitle(this, activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The parent screen is reachable only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 is treated as no colour and leaves the previous swatch in place.
        if (backgroundColor != -1) {
            this.toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, canWriteSettings is checked again: with access and
        // a stored request the flow moves on to the storage permission step, without access the
        // stored request is dropped. Every request code is still passed to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    requestRingtoneWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Manage track transitions and control changes.
    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Audio controls
            switch (view.getId()) {
            // Play hands this playlist to the service unconditionally, replacing any other
            // playlist it held, and starts at the playlist's current index, or 0 when there is no
            // playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                                    audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE",
                                         PODCAST_PLAYER_TYPE);
                    startService(startIntent);
                    // Analytics event hooks
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // If this playlist is playing send the request to the player
                if (isPlayingThisPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                   audioService.getClass());
                    startService(backIntent);
                } else {
                    // Move the playlist back and update the UI
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                boolean isPlaylistService = isPlayingThisPlaylist();
                // If this playlist is playing send the request to the player
                if (isPlaylistService) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Advance the playlist and update the UI
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                boolean isSequential = getPlayOrder()
                                            == Playlist.ShuffleMode.SEQUENTIAL;
                if (isSequential) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the playlist's mode or the default when there is no playlist, and shows a
                // toast naming the new mode.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                      R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                      R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast6950_activity_title);

        // Find the recycler view in the main layout
        recyclerView = findViewById(R.id.recycler);
        // The list does not change its own size when items change, which lets RecyclerView skip
        // re-measuring itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Create a layout manager
        layoutManager = new LinearLayoutManager(this);

        // Use the layout manager for the list.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the activity index as not yet read.
        if (activityIndex == -1) {
            activityIndex = ActivityInfo.getIndex(this);
        }

        // Restore member state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was in progress;
        // below it only changes the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the intent that launched this activity
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist is not being loaded by the playlist manager, load or build it now
        if (Podcast6950_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast6950_track_types,
                                                       R.array.Podcast6950_track_files);
            if (playlistExpandable) {
                // A refresh action is offered for expandable playlists. The load accepts a saved
                // list up to one day old, but passes 0 when
                // track info was showing or being fetched.
                needRefreshAction = true;
                // Load the saved list, allowing it to be one day old
                loadPlaylist(showingTrackInfo == false && restoringTrackInfo == false ?
                             DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Use the resources directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without going through the manager.
                builder.name = "Podcast6950/podcast_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .withResources(this,
                                       R.array.Podcast6950_track_files,
                                       R.array.Podcast6950_track_titles,
                                       R.array.Podcast6950_track_descriptions,
                                       R.array.Podcast6950_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.playbackMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.dorvarel.quranabdulrahmanalsudais.Podcast6950_Episode";
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading: a fresh start computes the refresh flags itself, a
            // restore keeps the values read from the saved state, and a running expansion shows
            // the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Podcast6950_track_types,
                                          R.array.Podcast6950_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast6950_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume controls will set audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads
        PlaybackNotifier.loadAd(this,
                                findViewById(R.id.contentAdLayout));

        // Store the current rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // When no display is returned, displayRotation keeps -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and afterwards only prepared again. The track info
     * dialog keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case AUDIO_DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater
                            .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        case AUDIO_DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and removes the dialog so it is created afresh
            // next time; with no task running the cancel does nothing more.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu items
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareMenuVisible the share item is pinned to the action bar with an icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // before the menu existed is shown now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ad
        PlaybackNotifier.loadAd(this,
                                findViewById(
                                    R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled here and not in onStop, so a fetch keeps running while the
        // screen is merely stopped; unbinding from the services already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean intercepted = false;
        switch (item.getItemId()) {
        // Opens the current track's episode screen only when the service plays this playlist and
        // it has a current index; otherwise a no-current-track toast appears. Either way the
        // selection counts as handled.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isSamePlaylist && position != -1) {
                    // Playlist already active and a track is selected
                    Intent episodeIntent = new Intent(this, Podcast6950_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", position);
                    Podcast6950_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                    intercepted = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            intercepted = true;
            break;
        case R.id.share:
            // Send a share intent of the current track
            Intent shareIntent = null;
            String trackDescription = "";
            // With an active service the text is the now-playing line, unless it is empty or
            // equals the no_track string, followed by a space and the current item's uri:
            // now-playing text Title and uri U give listening_to(Title), a space, then U. Without
            // an active service describeTrack of the playlist's current item is used, and an empty
            // result falls back to the activity title.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    title.equals(getString(R.string.no_track)) == false) {
                    trackDescription = getString(
                                           R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
            }
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.
                                             listening_to, ActivityInfo.getTitle(this, activityIndex));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
            intercepted = true;
            break;
        // Repeat choices from the menu apply only with a playlist and pass a null message, so no
        // toast appears.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                intercepted = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                intercepted = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                intercepted = true;
            }
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.preferences:
            Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(settingsIntent);
            intercepted = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                startService(stopIntent);
            }
            intercepted = true;
            break;
        // The scroll position is saved before the rebuild so refreshPlaylistView can restore it
        // when PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            // Save the recycler view scroll state
            saveListState();
            // Try to expand the current playlist
            expandPlaylist();
            // Analytics event hooks
            getEventName();
            getActivityTitleForAnalytics();
            intercepted = true;
            break;
        default:
            break;
        }
        return intercepted || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Scroll position and playlist state are written on every pause.
        super.onPause();

        // Save the list scroll position
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Fills each section of the info view; a section whose text is null or empty has its
        // heading, divider line and text hidden. The title falls back to the track_has_no_title
        // string.
        case AUDIO_DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView
                                     .findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                   trackInfoTitle :
                                   getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView
                                     .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                                  .findViewById(R.id.artist_line);
                TextView artistView = trackInfoView
                                      .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                                    .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                                 .findViewById(R.id.album_line);
                TextView albumView = trackInfoView
                                     .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView
                                   .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                                .findViewById(R.id.year_line);
                TextView yearView = trackInfoView
                                    .findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                                     .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView
                                         .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                                          .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                                       .findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView
                                           .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView
                                                      .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has laid out the new
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case AUDIO_DIALOG_GET_TRACK_INFO:
            // Runs each time the progress dialog is shown and starts the matching load: live
            // streams through TrackInfoLoadTask unless their uri failed last time, assets through
            // LocalMetadataTask, anything else through MetadataLoadTask. Every path ends in
            // showTrackInfo, with TrackData.empty() on error.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // Only query the stream if it did not fail last time
                    if (isNotLastFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        PlaylistEventListener loadTrackListener =
                            new PlaylistEventListener() {
                            @Override
                            public void onTrackInfo(TrackData trackData) {
                                // A successful query clears the failure mark; an error sets it to
                                // this uri so the next request for it shows empty data without
                                // querying.
                                lastFailedUrl = null;
                                showTrackInfo(item, trackData);
                            }

                            @Override
                            public void onMediaNotAvailable(PlaylistStatus status) {
                            }

                            @Override
                            public void onMediaLoadProgress(final long bytesIn) {
                            }

                            @Override
                            public void onError(final String source, final int errorCode) {
                                lastFailedUrl = item.uri;
                                showTrackInfo(item, TrackData.empty());
                            }

                            @Override
                            public void onPrepared() {
                            }

                            @Override
                            public void onPreparing(long bytesIn) {
                            }
                        };
                        TrackInfoLoadTask loadTask = new TrackInfoLoadTask(loadTrackListener);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    PlaylistEventListener loadTrackInfoListener =
                        new PlaylistEventListener() {
                        @Override
                        public void onTrackInfo(TrackData trackData) {
                            showTrackInfo(item, trackData);
                        }

                        @Override
                        public void onMediaNotAvailable(PlaylistStatus status) {
                        }

                        @Override
                        public void onMediaLoadProgress(long bytesIn) {
                        }

                        @Override
                        public void onError(String source, int errorCode) {
                            showTrackInfo(item, TrackData.empty());
                        }

                        @Override
                        public void onPrepared() {
                        }

                        @Override
                        public void onPreparing(long bytesIn) {
                        }
                    };
                    if (item.isAsset()) {
                        // Load an asset
                        LocalMetadataTask metadataTask = new LocalMetadataTask(loadTrackInfoListener);
                        trackInfoTask = metadataTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder audio and uri a.mp3 open audio/a.mp3.
                            if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            metadataTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast6950.this,
                                                       R.string.error_could_not_get_selected_item,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Read the tags of a file or url
                        MetadataLoadTask metadataTask = new MetadataLoadTask(loadTrackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to load, and the progress dialog is
                // removed through a posted call.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    // Fill in the track info fields and show the track info dialog.
    private void showTrackInfo(final AudioItem item, final TrackData trackData) {
        // The task and pending item are cleared at once, and the dialog work is posted to
        // uiHandler so it runs on the main thread whatever thread the load callback used.
        // TrackData.empty() is compared by reference; with other data the title gets the current
        // song appended and the stream lines are built, otherwise the title is the item title and
        // the stream section is empty. Artist, album and year are always cleared, so after this
        // call those sections are hidden.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                    if (trackData != null && trackData != TrackData.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a current song the title becomes the item title, two line
                        // separators, then the song title. Stream data are listed one per line:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoTitle = (trackData.getCurrentSong().length() > 0) ?
                                         (item.title + newLine + newLine +
                                          trackData.getCurrentSong()) : (item.title);
                        // A non-zero streamStatus counts as online, zero as offline.
                        String status =
                            getString(trackData.streamStatus != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine +
                                             getString(R.string.metadata_current_listeners,
                                                       trackData.currentListeners, trackData.uniqueListeners) + newLine +
                                             getString(R.string.metadata_peak_listeners,
                                                       trackData.peakListeners) + newLine +
                                             getString(R.string.metadata_max_listeners,
                                                       trackData.maxListeners) + newLine +
                                             getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            // Recomputed each time the menu is invalidated, as after a service bind or a newly
            // delivered playlist.
            menuItem.setVisible(playlist != null && audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        // If request is cancelled, the result arrays are empty.
        case SET_AS_RINGTONE:
            // Only the first grant result is checked, since one permission was requested; the
            // track comes from pendingPermissionTrack, stored when the request began.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_AS_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_AS_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Reset the permission pending flags
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's saved status decides: EXPANDED
        // rebuilds the playlist from resources again, SAVED reloads the file with a one-day age
        // limit, and any other status leaves the current playlist as it is.
        if (playlistExpandable) {
            PlaybackNotifier.resume();
            PlaylistStatus playlistStatus = Podcast6950_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved list, allowing it to be one day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the transient instance variables
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from the live view only while the dialog shows;
        // otherwise nothing is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                              .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preferences are read again on every start, so a change made on the preferences screen
        // applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the service that manages the audio player
        if (!serviceBound && !serviceBindRequested) {
            // The audio service is only bound here; playback starts later through the PLAY intents
            // sent by onClick and playTrack.
            serviceBindRequested = true;
            Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start and bind the cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.START", null,
                                              getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while this screen is bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Set the current file
            audioCacheService.setCurrentFile(audioCacheFileName);
            audioCacheService.preload("Podcast6950_cache.dat");
        }
        // Initialize the cache service broadcast receiver
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Initialize the audio play service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Initialize the set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Initialize the playlist manager service receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Podcast6950_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service that manages the audio player
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Detach the cache from the adapter so the ui doesn't show stale items.
        ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Save the audio cache
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);
        // Unbind from the audio cache service if bound
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregister the broadcast receivers.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are no longer valid
        trackTitleView = null;
        // The view is looked up again on next use by setStatusText.
        seekBar = null;

        // The spinner is collapsed and any pending request to show it is dropped.
        hideProgress();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Action bar menu items
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Show the refresh progress, or remember to show it once the menu item exists.
    void showProgress() {
        // Expands the refresh item's action view when the item exists; otherwise
        // progressActionPending records the request, and onCreateOptionsMenu shows it once the
        // item is found.
        boolean showPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showPending = false;
        } else {
            showPending = true;
        }
        progressActionPending = showPending;
    }

    void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Util methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Return the play order for this activity
    private Playlist.ShuffleMode getPlayOrder() {
        // defaultPlayOrder is the non-null SEQUENTIAL constant, so the result is SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = defaultPlayOrder;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = defaultPlayOrder;
            }
        }
        return shuffleMode;
    }

    // Return the repeat mode for this activity
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return defaultRepeatMode;
    }

    // Scroll to the saved list position
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the first fully visible position stored by saveListState; 0 when nothing has
            // been saved yet.
            int selectedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    // Show the status or error message.
    private void setStatusText(final String status) {
        // The text is recorded before the view lookup so it is still saved while the view is
        // missing; the view is looked up again after onStop or playTrack clear the reference.
        statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(
                                      R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    // Show the current play time.
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(
                                  R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Save the list scroll position and the playlist state.
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as for an empty list, is stored as 0. commit writes synchronously on
            // the calling thread, so the values are stored when this returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(playerStatePrefKey, playlist.state.name());
                        editor.putInt(currentTrackPrefKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Return true if the audio service uses the playlist of this activity
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, so callers may use audioService
        // directly after a true result.
        return audioService != null &&
               playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Return true if the cached file exists on the storage
    private boolean isCachedFilePresent(String url) {
        // False without a bound cache service or with a null or empty url. The field is read once,
        // since CacheSyncTask calls this off the main thread while onStop may null it.
        AudioCacheService cacheService = audioCacheService;
        // An entry counts only if the path from getFilePath exists on storage at the moment of the
        // call; a cache entry alone is not enough.
        return cacheService != null && url != null && url.length() > 0
               && new File(cacheService.getFilePath(url)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Sync the playlist with the info stored in the audio cache service
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            // doInBackground runs off the main thread, so it works on its own copies of the
            // playlist, audioService and audioCacheService fields, which onStop and the service
            // connections may null while the loop runs. The loop stops early once the task is
            // cancelled.
            final Playlist playlist = Podcast6950.this.playlist;
            final AudioService audioService = Podcast6950.this.audioService;
            final AudioCacheService audioCacheService = Podcast6950.this.audioCacheService;
            // changed tells onPostExecute to redraw the list; resuming a queued download does not
            // set it.
            boolean changed = false; // Return true if the cache has been modified
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable(); // local cache may be used
                boolean canDownload = NetworkState.isAutoDownloadAllowed(); // items may be downloaded
                // With the service bound the loop also corrects playback marks: QUEUED items
                // resume downloading when auto download is allowed, PLAYING or STREAMING marks on
                // items the service is not playing become STOPPED, and the item it is playing is
                // marked STREAMING, PLAYING or PAUSED even when the cache held no entry for it.
                // Without the service only the saved-file checks run.
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentFromService = isSamePlaylist ?
                                                   audioService.getCurrentItem() :
                                                   AudioItem.none();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentFromService);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A saved entry whose file is missing is marked unsaved. A
                                // DOWNLOADED entry that is not yet saved is marked saved if its
                                // file exists, and otherwise reset to NONE. When
                                // NetworkState.isStorageAvailable() is false, every file counts as
                                // missing.
                                if (cacheItem.saved) {
                                    // Example: an entry marked saved whose file was removed fails
                                    // this check, setSaved(false) is called and changed becomes
                                    // true, so onPostExecute redraws the list.
                                    if (!(storageAvailable && isCachedFilePresent(url))) {
                                        // Failed existence check, invalidate it.
                                        audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if the file actually exists
                                    if (storageAvailable && isCachedFilePresent(url)) {
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Resume the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                           (!isSamePlaylist || !isCurrent)) {
                                    // The item is no longer playing
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mark the state of the item the service is playing
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    // Failed existence check, invalidate it.
                                    audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check if the file actually exists
                                    if (storageAvailable && isCachedFilePresent(url)) {
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // Update the ui if something changed
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Receives the broadcasts of the audio cache service and updates the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list, DELETED shows a toast only for uris in this playlist,
         * LOADED for either of this screen's cache files starts a new sync and redraws, and ERROR
         * shows its message when it is non-empty.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String fileName;
            String url;
            String action = intent.getAction();
            if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status of a download has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOf(url);
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DELETED".equals(action)) {
                url = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null
                    && playlist.indexOf(url) != -1) {
                    Toast.makeText(Podcast6950.this,
                                   R.string.downloaded_file_deleted,
                                   Toast.LENGTH_LONG).show();
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(audioCacheFileName) ||
                        fileName.equals("Podcast6950_cache.dat")) {
                        // Sync the playlist with the cache service information
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update
            } else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast6950.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the audio service while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this playlist, so updates
            // from another player never reach this screen's list, seek bar or status line.
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            // Update the state.
            if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and the current time
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors go through setStatusText, so the message is also kept across
                    // recreation.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No UI update is needed
            } else if ("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.ERROR".equals(action)) {
                // No UI update is needed
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both decide updateService before playlist is replaced, so the
         * comparison is against the old playlist: a service that had no playlist or was playing
         * the previous copy is moved to the new one, while a service playing something else keeps
         * it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Update the service if it has no playlist or uses this playlist
                boolean updateService = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist pl = Podcast6950_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The delivered playlist gets the default repeat mode and play order, then
                    // passes through syncPlaylist so the service's current track carries over,
                    // before the list is redrawn and the playlist saved.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    // Call onPrepareOptionsMenu so the overflow menu can be rebuilt
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(action)) {
                // The saved playlist did not exist or was too old
                expandPlaylist();
            } else if ("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                       .equals(action)) {
                // Update the service if it has no playlist or uses this playlist
                boolean updateService = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The same adoption as for PLAYLIST_LOADED but without a save, since the expand
                // request asked the manager to save; the spinner is hidden even when no playlist
                // was delivered.
                Playlist pl = Podcast6950_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    // Call onPrepareOptionsMenu so the overflow menu can be rebuilt
                    supportInvalidateOptionsMenu();
                }
                hideProgress();
            } else if ("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(action)) {
                // Nothing to update
            } else if ("com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.broadcast.ERROR"
                       .equals(action)) {
                String statusName = intent
                                    .getStringExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants. Only ERROR_EXPANDING changes the screen, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // Stop the refresh spinner
                        hideProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist; the SAVE intent
     * carries only the file name, the same one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.dorvarel.quranabdulrahmanalsudais.Podcast6950.PlaylistManager.action.SAVE", null, this,
            Podcast6950_PlaylistManager.class);
        saveIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME",
                            "Podcast6950_playlist.json");
        Podcast6950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * preferences file named in the call, and shows a non-empty message in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.dorvarel.quranabdulrahmanalsudais.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * @return true if the app may write the system settings.
     */
    private boolean canWriteSettings() {
        // Below Android M there is no write-settings grant to check, so access counts as given.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * @return true if the device has a phone transceiver.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                                       Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports
        // false, which makes setRingtone refuse the ringtone type.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ask the user to allow writing the system settings.
     * @param requestCode to associate with the pending request.
     * @param trackIndex of the track to use.
     */
    private void requestWriteSettingsWithPermission(int requestCode, final int trackIndex) {
        // OK opens the system write-settings screen for this package with REQUEST_WRITE_SETTINGS,
        // and onActivityResult picks the stored request up again; Cancel or dismissing the dialog
        // clears it.
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the write settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvarel.quranabdulrahmanalsudais"));
                        Podcast6950.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the pending call
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the pending call
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for the ringtone type, a phone is present; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and its RINGTONE_SET or ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Send an intent to the ringtone service
                        Intent setItemIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                        setItemIntent
                        .putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.AUDIO_ITEM", item);
                        setItemIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.AUDIO_FOLDER",
                                               playlist.folder);
                        setItemIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                        startService(setItemIntent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist index moves first, even when nothing plays. The item comes from the adapter, so
     * with no adapter or no service reference only the index moves. Otherwise the service gets the
     * playlist and a PLAY intent with the index and, when the cache holds a position of 0 or more
     * for the item, SEEK_TO that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.reload(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
            playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int resumePosition = audioCacheService.getPosition(item.uri);
                if (resumePosition >= 0) {
                    playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_TO", resumePosition);
                }
            }
            startService(playIntent);
            trackTitleView = null; // Clear the view so it is looked up again
            // After a disconnect the service reference is still set but serviceBound is false, so
            // binding again with the play intent brings the connection callbacks back.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A null url never counts, so a live item without a url is not queried.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The adapter is created on the first call with this activity as its listeners and the current
     * cache service, and updated on later calls; a null cache service does not replace the one the
     * adapter already has.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ActivityDialogs(
                                        this, this, this, playlist, audioCacheService
                                    ));
        } else {
            ActivityDialogs adapter = (ActivityDialogs) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Restore the scroll position
        restoreListScroll();
        // Auto play
        if (playlist != null && audioService != null) {
            // Auto play here runs only with the service already bound, and the track plays only if
            // the service is active or is paused on another playlist; autoPlayTrack is cleared
            // either way. Before the bind, onServiceConnected handles the request instead.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoPlayPending falls back to track 0 under the same condition and is then
                // cleared.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
}
