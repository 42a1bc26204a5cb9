/*
 * Shows one fixed radio playlist with play, pause and stop controls, and drives playback through a
 * bound AudioService. The playlist is either built straight from resource arrays or obtained from
 * Radio71056_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents, exchanges
 * playlists through its static current-playlist slot, and reports back in local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers, and
 * onServiceConnected reconciles the activity's playlist with the service's. While the service
 * plays this playlist, AudioServiceReceiver and progressUpdater keep the title, time and buttons
 * current. Context-menu groups set tracks as ringtone, notification or alarm sound behind
 * permission prompts, share, download, cache and show track information in dialogs 2 and 3, and
 * onStop saves, unbinds and unregisters everything again.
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener. Taps on rows arrive in onItemClick, and row menus are built in
 * onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Radio71056
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityDialogs.PermissionListener, ActivityDialogs.SettingsListener
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the current theme matches the name
   * material.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Null until playerConnection delivers the bound service and again after onDestroy, so every use
   * is guarded. onServiceDisconnected only clears serviceBound and leaves this reference in place.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistCacheTask cacheTask;
  /**
   * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
   * restored in onCreate, reset to 0 by showTrackInfo and applied by onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2. fillTrackInfo writes them, onPrepareDialog hides any section whose
   * text is null or empty, and all six survive recreation through the saved-instance bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched; non-null means a fetch for dialog 3 is underway. It
   * is parceled across recreation so that onCreate can treat the fetch as still pending, and it is
   * cleared when the fetch ends, fails or is cancelled.
   */
  AudioItem infoItem;
  /**
   * Running fetch, cancelled by cancelTrackInfoLoad, by the progress dialog's cancel listener and
   * by onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Live-stream uri whose metadata fetch is not repeated: isNotLastFailedUrl refuses it, and
   * dialog 3 then shows empty information straight away. It is kept across recreation in the
   * bundle.
   */
  volatile String lastFailedUrl;
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started and the flag cleared. onServiceConnected does this
   * unconditionally, and refreshPlaylistView does it when the service is stopped or paused on
   * another list. onCreate starts the flag as false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner was asked for before the options menu existed; onCreateOptionsMenu
   * starts the spinner once the refresh item is found. It survives recreation.
   */
  private boolean progressActionPending;
  /**
   * Decides whether the refresh item stays in the options menu; it is true for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be visible, and cleared by its OK button or a cancel.
   * onCreate uses it to avoid a one-day max-age reload while the dialog is up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private RingtoneDialogTask ringtoneDialogTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Position of this screen among the app's activities, looked up in onCreate while still -1; it
   * supplies the fallback title in share text.
   */
  int activityIndex = -1;
  /**
   * A ringtone request waiting on a permission step: the menu type (1 ringtone, 2 notification, 3
   * alarm) and the track index. A value of -1 in either means nothing is pending. The negative
   * button, a cancel and each permission result reset both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private PlayMode playbackMode = PlayMode.STREAM;
  /**
   * One reused toast, so successive showToast messages update and reshow it instead of creating a
   * new toast each time.
   */
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect, and serviceBinding
   * marks a bind in flight. onStart binds only when both are false, which keeps repeated starts
   * from binding twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates one context-menu entry and its handler; the ringtone entry also needs a phone
   * radio.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareAsAction = false;
  /**
   * Next visibility the blinking time label takes; blinkAnimator flips it on every tick.
   */
  private boolean progressVisible = false;
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track to start on arrival, taken from the launching intent's AutoPlayTrack extra; -1 means
   * none. It is consumed once, by onServiceConnected or refreshPlaylistView, whichever runs first
   * with both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the share text for one item: the title, followed in parentheses by whichever of artist,
   * album and year are non-empty, then the uri if the item has a link, all wrapped in the
   * listening_to string. Title T, artist A, no album and year Y give T (A, Y), and title T with
   * only album B gives T (B). An item without a title falls back to its uri, and a null item or
   * one with neither gives listening_to of an empty string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are only added when at least one detail exists, so a bare title stays
        // unchanged.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.hasLink()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Before M there is no write-settings grant, so ringtone requests go straight to the storage
   * permission step.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
   * it to the JSON file afterwards. The spinner starts now, and PlaylistManagerReceiver stops it
   * on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71056_PlaylistManager.class);
    // The descriptor is built here and handed over through the manager's static slot before the
    // service starts. Repeat is reset to OFF, and the current shuffle mode is carried over.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Radio71056/radio_playlist_3";
    playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
    playlistBuilder.playbackMode = getPlaybackMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.itemClassName = getClass().getName();
    Radio71056_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71056_track_files);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71056_track_titles);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71056_track_descriptions);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71056_track_types);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME", "Radio71056_playlist.json");
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to read the saved JSON playlist, passing the oldest file age it may accept.
   * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
   * expand instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.LOAD", null, this, Radio71056_PlaylistManager.class);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME", "Radio71056_playlist.json");
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Named preferences file where setPlaybackMode and setRepeatMode store PLAYLIST_MODE and
   * REPEAT_MODE.
   */
  private SharedPreferences getAudioActivityPreferences()
  {
    return getSharedPreferences("com.dorvarel.quranabdulrahmanalsudais.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
   * IllegalArgumentException for any other value.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  /**
   * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as having one.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      return false;
    }
    return true;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True only when the bound service holds a playlist that the activity's playlist recognizes as
   * the same one. AudioServiceReceiver drops every broadcast otherwise, and the play/pause buttons
   * and now-playing text depend on it too.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Maps a cache file name to its full path through the cache service and checks that the file
   * exists. It returns false while the cache service is unbound or the name is null or empty.
   */
  private boolean hasCachedFile(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && new File(this.audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Starts track index on the service. The playlist pointer moves first; then, only when the
   * adapter has an item there and a service is bound, the playlist is handed to the service,
   * reloaded, and a play intent carrying the index is sent. Without a service nothing plays,
   * although the pointer has already moved.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (playlistAdapter != null) {
      audioItem = playlistAdapter.getItem(index);
    }
    if ((audioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.reload(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes the next updateNowPlaying call setTrackTitle and fetch the
      // title afresh.
      this.trackTitleView = null;
      // When not yet bound, the same play intent is used to bind. onServiceConnected then calls
      // updateNowPlaying, so that call is skipped here.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * Shows the current playlist, creating the adapter on first use and otherwise swapping in the
   * playlist, then restores the saved scroll position. With both a playlist and a service
   * available, it also performs any pending autoplay.
   */
  void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A requested track starts only when the service is stopped, or paused on a different
      // playlist, so it does not interrupt playback in progress. The request is consumed either
      // way: autoPlayTrack 2 with the service playing another list leaves playback alone and
      // resets the field to -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // With neither a requested track nor the autoplay flag nothing more happens; with the
        // flag, track 0 starts under the same stopped-or-paused-elsewhere rule.
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Abandons any running info fetch and forgets its item, so onSaveInstanceState no longer records
   * a pending fetch.
   */
  void cancelTrackInfoLoad()
  {
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
    }
    this.infoTask = null;
    this.infoItem = null;
  }

  /**
   * Reads the listIndex that savePlaylistState wrote to this activity's own preferences and
   * scrolls there; it uses 0 when nothing was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      int listIndex = sharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Second step of setting a sound. The menu type (1 ringtone, 2 notification, 3 alarm) and the
   * track are parked in the pending fields, then the storage permission is checked. Without the
   * permission, a rationale dialog or the system request follows and the outcome returns through
   * onRequestPermissionsResult; with it, the sound is set at once.
   */
  private void requestRingtonePermission(int type, int track)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // In the rationale dialog, BUTTON_POSITIVE requests the permission with the pending type as
        // request code. BUTTON_NEGATIVE, any other button or a cancel drops the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio71056.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
              return;
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
        return;
      }
      // The menu type doubles as the request code, so onRequestPermissionsResult can map codes 1
      // to 3 back to the sound type.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      return;
    }

    // Menu type 3 becomes TYPE_ALARM (4). getRingtoneTypeName accepts only TYPE_RINGTONE,
    // TYPE_NOTIFICATION and TYPE_ALARM and throws for anything else.
    switch (type)
    {
    case 1:
      setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtone(track, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // The request has been handled here, so the pending fields are cleared.
    this.pendingPermissionType = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * If no row is fully visible, NO_POSITION is stored as 0. commit writes synchronously, so the
   * values are on disk before the activity may be killed.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      // The saved index is what restoreScrollPosition later scrolls back to.
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the activity's playlist to the manager's static slot and asks the manager to write it to
   * the JSON file. It is called after each PLAYLIST_LOADED, and from onStop when the manager is
   * not already saving or expanding.
   */
  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.SAVE", null, this, Radio71056_PlaylistManager.class);
    intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME", "Radio71056_playlist.json");
    Radio71056_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Checks run in this order: external storage, playlist, valid index, not a live stream, then a
   * phone radio for ringtones. Each failure shows a long toast (Toast.LENGTH_LONG) and stops.
   */
  private void setAsRingtone(int track, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(track)) {
          audioItem = this.playlist.getItem(track);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work is handed to SetRingtoneService with the item, the playlist's folder and the
          // RingtoneManager type. Its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks up the time label on first use and keeps it; it does nothing while the layout has no
   * such view.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, which may be the same
   * object. The mode is stored under PLAYLIST_MODE with a synchronous commit, and message is shown
   * when non-empty; menu callers pass null to stay silent.
   */
  private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.playbackMode = mode;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackMode = mode;
    }
    SharedPreferences preferences = getAudioActivityPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Follows the same pattern for repeat mode, except that the service is told through
   * setRepeatMode rather than a field. PlaylistManagerReceiver resets the playlist's repeat mode
   * to OFF whenever a playlist is loaded or expanded.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioActivityPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * statusText is kept even when the view is missing, because onSaveInstanceState saves it and the
   * Stopped and text-changed broadcasts compare against it.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * The positive and negative buttons share clickListener, which tells them apart by its which
   * argument; a cancel goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Takes a fetch result. It clears the task and item at once, so the fetch no longer counts as
   * pending, then, through the handler created with the activity, swaps the progress dialog for
   * the info dialog with freshly filled texts and the scroll reset to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackData trackData)
  {
    this.infoTask = null;
    this.infoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismissDialog, so dialog 3 is rebuilt by onCreateDialog the
          // next time it is shown.
          Radio71056.this.removeDialog(3);
          fillTrackInfo(item, trackData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Fills the dialog texts from the item and optional stream data. With data, the current song
   * follows the title after a blank line (title T and song S give T, newline, newline, S), and a
   * five-line block lists status, listeners, peak, maximum and bitrate. Without data, or with the
   * instance TrackData.empty() returns, only the title is set. Artist, album and year are always
   * emptied, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackData trackData)
  {
    String shoutcastInfo;
    if ((trackData != null) && (trackData != TrackData.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (trackData.getCurrentSong().length() > 0) {
        trackInfoTitle = item.title + separator + separator + trackData.getCurrentSong();
      } else {
        trackInfoTitle = item.title;
      }
      shoutcastInfo = new StringBuilder()
        .append(getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // Moves the service's current track into the freshly loaded playlist.
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    if ((this.audioService != null) && (loadedPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service's playlist already equals the activity's, only the playback state is
        // copied. Otherwise the loaded playlist must be the same playlist as the service's, or
        // nothing changes at all.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the item actually playing. If not,
          // the playing item is looked up in the loaded list, first by item and then by uri: a
          // service playing the item now found at position 5 moves the loaded list's pointer to 5.
          // A failed lookup leaves -1, and the pointer is only set when isValidIndex accepts the
          // value.
          if ((currentIndex == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = loadedPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(currentIndex)) {
            loadedPlaylist.setCurrentIndex(currentIndex);
          }
        }
        loadedPlaylist.state = this.audioService.getState();
      }
      // Reached when the service had no playlist or the same one; the loaded playlist becomes the
      // service's.
      this.audioService.setPlaylist(loadedPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Spins the refresh item through its action view. If the options menu has not been built yet,
   * the request is remembered in progressActionPending and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      progressActionPending = false;
    }
    else
    {
      progressActionPending = true;
    }
  }

  /**
   * Also clears any remembered request, so a later menu build does not start a spinner that is no
   * longer wanted.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    progressActionPending = false;
  }

  private void startBlinking()
  {
    if (this.blinkAnimator != null) {
      this.blinkAnimator.start();
    }
  }

  /**
   * The blink can stop with the label invisible, so the label is forced visible again. Nothing
   * happens until the time label has been looked up.
   */
  private void stopBlinking()
  {
    if ((this.blinkAnimator != null) && (this.currentTimeView != null))
    {
      this.blinkAnimator.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks up the seek bar on first use, zeroes it and shows 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Refreshes the controls from the service, but only while the service plays this playlist. The
   * title is reloaded only when trackTitleView is unset, as after playTrack or onStop. The time
   * shows the position, or 0:00 when the service reports -1 or is inactive. While playing,
   * progressUpdater is scheduled one second out.
   */
  void updateNowPlaying()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.isActive())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Shows pause and hides play only when playing is true and the service plays this playlist; in
   * every other case play is shown. Buttons are looked up lazily and skipped if absent.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null uri that differs from lastFailedUrl; null gives false.
   */
  private boolean isNotLastFailedUrl(String url)
  {
    return (url != null) && (!url.equals(lastFailedUrl));
  }

  /**
   * Takes the mode from the activity's playlist first, then from the service, and defaults to
   * SEQUENTIAL when neither exists. Code building a new playlist uses it to carry the current mode
   * over.
   */
  private Playlist.ShuffleMode getPlaybackMode()
  {
    Playlist.ShuffleMode mode = null;
    if (this.playlist != null) {
      mode = this.playlist.playbackMode;
    } else if (this.audioService != null) {
      mode = this.audioService.getShuffleMode();
    } else {
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Used when this app may not change system settings. The request is parked, and OK opens the
   * system write-settings screen for this package with request code 50, which onActivityResult
   * picks up to continue.
   */
  private void requestWriteSettingsPermission(int type, int track)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.dorvarel.quranabdulrahmanalsudais"));
          Radio71056.this.startActivityForResult(intent, 50);
          return;
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * -1 means take the primary color of the toolbar theme. If that theme attribute resolves to 0,
   * the previous themeColor stays. accentColor falls back to themeColor when there is no toolbar
   * theme.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
        this.themeColor = color;
      }
    }
    else
    {
      this.themeColor = color;
    }
    // accentColor starts from themeColor and is replaced by the toolbar theme's secondary color,
    // with themeColor as that lookup's fallback.
    this.accentColor = this.themeColor;
    int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), this.themeColor);
    }
    // SRC_IN tinting makes only the icon shapes take the theme color.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(this.themeColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.themeColor);
    }
    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Negative positions are ignored; any other tap plays that row through playTrack.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and each
   * item id carries the row index, which onContextItemSelected reads back. Nothing is added for an
   * invalid index, and the info entry needs an actual item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio71056_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 is the write-settings screen. If the grant now exists and a request is parked, the
   * request continues to the storage permission step; otherwise it is dropped. super sees every
   * result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
          requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
        }
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons by view id. Play hands the activity's playlist to the service and
   * starts at its current index, while pause and stop just send the service's actions. Prev and
   * next move the service when it plays this playlist; otherwise they only move the local pointer
   * and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Index 0 is sent when there is no playlist.
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Only reached when no playlist exists at all.
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL counts as on, so the toggle always returns to SEQUENTIAL
      // from it.
      if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast each time; without a playlist the
      // cycle starts from OFF and goes to ONE_TRACK.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Decodes the chosen menu item into an action on the row whose index is the item id, for groups
   * 1 to 4 and 6 built by onCreateItemContextMenu and groups 11 to 19. An id of -1, or an unknown
   * group, goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // The info action only stores the item and shows progress dialog 3; onPrepareDialog starts the
    // fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem infoAudioItem = this.playlist.getItem(position);
        if (infoAudioItem != null)
        {
          this.infoItem = infoAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // For the three sound types, the write-settings grant is obtained first when missing, then the
    // storage permission, and only then does setAsRingtone run.
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          requestRingtonePermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem shareItem = this.playlist.getItem(position);
          if (shareItem != null)
          {
            // Share text is built from the selected row, not from what is currently playing.
            String text = describeItem(shareItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, ActivityInfo.getTitle(this, this.activityIndex));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 11 downloads and then plays. The play intent and the playlist load intent are each
    // wrapped in a PendingIntent with its own NotificationIds.next() code, so one does not replace
    // another already pending.
    case 11:
      if (this.playlist != null)
      {
        AudioItem downloadItem = this.playlist.getItem(position);
        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
        {
          int requestCode = NotificationIds.next();
          Playlist currentPlaylist = this.playlist;
          String title = downloadItem.title;
          Intent playIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_MANAGER_PREFIX", Radio71056_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TITLE", title);
          }
          Intent loadIntent = Radio71056_PlaylistManager.createLoadIntent(this, "Radio71056_playlist.json");
          // FLAG_IMMUTABLE is set from M on, where the flag exists.
          playIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
          if (playPendingIntent != null)
          {
            // A bound cache service downloads directly; otherwise the cache service is started
            // with a DOWNLOAD intent carrying the same autoplay PendingIntent.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", downloadItem.uri);
              downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem downloadItem = this.playlist.getItem(position);
        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
        {
          // Group 12 downloads without playing afterwards, and only downloadable, non-live items
          // qualify.
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", downloadItem.uri);
            downloadIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.download(downloadItem.uri, false);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; without it the request is ignored.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem cancelItem = this.playlist.getItem(position);
        if (cancelItem != null) {
          this.audioCacheService.cancelDownload(cancelItem.uri);
        }
      }
      break;
    // Both groups simply play the row.
    case 14:
    case 15:
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only on the row that is the service's current track in this same
      // playlist; other rows are ignored.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(position)))
      {
        this.audioService.playerType = 3;
        this.audioService.reload(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(position)))
      {
        this.audioService.playerType = 3;
        this.audioService.reload(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      // Restarts a track from the beginning. For the playing row the service seeks to 0 and the
      // cache's stored position is zeroed; for other rows only the stored position is zeroed, and
      // only when the cache service is bound. The list is redrawn only if something changed.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean refreshPlaylist = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentTrack(position)))
        {
          this.audioService.playerType = 3;
          this.audioService.reload(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
          }
          refreshPlaylist = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
          refreshPlaylist = true;
        }
        if (refreshPlaylist)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem deleteItem = this.playlist.getItem(position);
        if (deleteItem != null)
        {
          // Deletion goes through a DELETE intent when the cache service is not bound, and
          // straight to the service when it is.
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", deleteItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCacheItem(deleteItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the screen. It inflates the control bar into its stub, wires play, pause and stop, and
   * sets up the list. It then restores dialog, spinner and title state from savedInstanceState,
   * reads the autoplay request, obtains the playlist and applies the theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio71056_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own id.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.activityIndex == -1) {
      this.activityIndex = ActivityInfo.getIndex(this);
    }
    boolean infoPending;
    if (savedInstanceState != null)
    {
      // infoPending is true when the info dialog was showing or a fetch was in flight at
      // recreation; either way, the playlist is reloaded below with max age 0.
      infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = infoPending;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (infoItem != null) {
        infoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring statusText through setTrackTitle puts the title back before the service
      // connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      infoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // Unless the manager is already loading or expanding: expandable playlists are loaded through
    // the manager, accepting a saved file up to a day old, and any others are built straight from
    // the resource arrays.
    if (!Radio71056_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is decided from the track type and file arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio71056_track_types, R.array.Radio71056_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // With the info dialog open or pending, 0 is passed instead of one day (86,400,000 ms).
        loadPlaylist((!showingTrackInfo) && (!infoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable playlist is built in place from the resource arrays and shown at once,
        // without a round trip through the manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71056/radio_playlist_3";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio71056_track_files, R.array.Radio71056_track_titles, R.array.Radio71056_track_descriptions, R.array.Radio71056_track_types);
        resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        resourceBuilder.playbackMode = getPlaybackMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.itemClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already busy. On a fresh start the expandable flag is computed here, while
      // on recreation the restored value is kept, and a running expansion gets its spinner back.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio71056_track_types, R.array.Radio71056_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio71056_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    PlaybackNotifier.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track information, and dialog 3 is the indeterminate progress shown while that
   * information is fetched; other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // OK and cancel both clear showingTrackInfo, so a recreated activity does not treat the
          // dialog as open.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog abandons the fetch and removes the dialog so it is
          // rebuilt next time; nothing happens if no task is running.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            infoItem = null;
            removeDialog(3);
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

  /**
   * The share item is kept as an always-visible action only when shareAsAction is set, and removed
   * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and any
   * spinner requested earlier starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActionPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    PlaybackNotifier.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.infoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu; any item left with isHandled false is passed on to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean isHandled = true;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    case R.id.refresh:
      // The scroll position is saved before the refresh, so the rebuilt list can return to it
      // through restoreScrollPosition.
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;

    case R.id.repeat_mode_all:
      // Repeat items need a playlist; without one they fall through to super.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        isHandled = false;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        isHandled = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        isHandled = false;
      }
      break;

    // Share text comes from the service's now-playing text, skipped when it is the no_track
    // placeholder, and the item's uri is appended when it has a link. Otherwise it uses the
    // playlist's current item, and as a last resort the label for activityIndex.
    case R.id.share:
      String title = "";
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          title = getString(R.string.listening_to, trackTitle);
        }
        AudioItem trackItem = this.audioService.getCurrentItem();
        if ((trackItem != null) && (trackItem.hasLink()))
        {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + trackItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        title = describeItem(this.playlist.getCurrentItem());
      }
      if (title.length() == 0) {
        title = getString(R.string.listening_to, ActivityInfo.getTitle(this, activityIndex));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(shareIntent);
      break;

    // Shuffle items change the mode but still report unhandled, so super also receives them.
    case R.id.shuffle_mode_off:
      setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      isHandled = false;
      break;

    case R.id.shuffle_mode_on:
      setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
      isHandled = false;
      break;

    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;

    default:
      isHandled = false;
      break;
    }
    return isHandled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position, and with a playlist its state and index, every time the activity
   * leaves the foreground, so restoreScrollPosition has a value even if the process is then
   * killed.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Fills dialog 2 each time it is shown, and starts the fetch for dialog 3.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // An empty title shows track_has_no_title. Each later section shows its heading, rule and
      // text only when its field is non-empty, and hides all three otherwise.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posting defers the scroll until the text has been laid out, so the restored offset
            // applies to the filled view.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the info fetch when it is prepared. For a live stream the fetch runs only
      // when isNotLastFailedUrl accepts the uri (non-null and different from lastFailedUrl); otherwise
      // empty info is shown at once.
      final AudioItem audioItem = this.infoItem;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          if (isNotLastFailedUrl(audioItem.uri))
          {
            this.infoItem = audioItem;
            TrackInfoLoadTask loadTask = new TrackInfoLoadTask(new TrackDataListener(this, audioItem));
            infoTask = loadTask;
            loadTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, TrackData.empty());
          return;
        }
        this.infoItem = audioItem;
        // Non-live items read embedded metadata: assets through LocalMetadataTask on an asset file
        // descriptor, and anything else through MetadataLoadTask on the uri.
        TrackInfoTask.Listener infoListener = new TrackInfoResultListener(this, audioItem);
        if (audioItem.isAsset())
        {
          LocalMetadataTask localTask = new LocalMetadataTask(infoListener);
          infoTask = localTask;
          try
          {
            String fileName = audioItem.uri;
            String folder = this.playlist.folder;
            // The asset path is the playlist folder plus the uri: folder audio and uri a.mp3 give
            // audio/a.mp3, while a null or empty folder leaves a.mp3.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch is abandoned and the fallback runnable is
            // posted to the handler instead.
            e.printStackTrace();
            infoTask = null;
            this.infoItem = null;
            if (handler != null) {
              handler.post(new TrackInfoFallbackRunnable(this, audioItem));
            }
            return;
          }
        }
        MetadataLoadTask metadataTask = new MetadataLoadTask(infoListener);
        infoTask = metadataTask;
        metadataTask.execute(new String[] { audioItem.uri });
        return;
      }
      // Without an item there is nothing to fetch, so the progress dialog is removed again with a toast.
      if (handler != null) {
        handler.post(new TrackInfoFailureRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound types chosen in requestRingtonePermission: a grant sets the
   * parked track, and a denial does nothing. The parked request is cleared afterwards, whatever
   * the code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Only expandable playlists are refreshed on return, and the manager's stored status decides
   * how. EXPANDED triggers a fresh expansion, SAVED reloads the file while accepting up to one day
   * of age, and any other status leaves the playlist alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      PlaybackNotifier.resume();
      PlaylistStatus playlistStatus = Radio71056_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those read in onCreate. The dialog's scroll offset is written only while the info
   * dialog is showing; otherwise onCreate defaults it to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (infoItem != null) {
      outState.putParcelable("GettingTrackInfo", infoItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once per start, guarded by serviceBound and serviceBinding, and
   * registers the three local receivers unless they are already registered. updateNowPlaying does
   * nothing until the service is bound, and onServiceConnected repeats the call then.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioServiceReceiverFilter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED");
      audioServiceReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED");
      audioServiceReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED");
      audioServiceReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR");
      audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceReceiverFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneReceiverFilter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_SET");
      ringtoneReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.ERROR");
      ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerReceiverFilter.addAction("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.ERROR");
      playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerReceiverFilter);
      }
    }
    updateNowPlaying();
  }

  /**
   * Undoes onStart. For expandable playlists the playlist is written out unless the manager is
   * already saving or expanding. The cache task is cancelled, the service unbound, and every
   * receiver unregistered and nulled so the next onStart registers fresh ones.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Radio71056_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Cached views are dropped, so the next updateNowPlaying rewrites the title and resetProgress
    // looks up the seek bar again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
    // onServiceConnected starts the blink again when the screen comes back to paused playback.
    stopBlinking();
  }

  /**
   * A background of -1 leaves the control bar's color as it is. The foreground goes to
   * applyThemeColors, where -1 means the toolbar theme's primary color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Listens for SetRingtoneService's success and error broadcasts; both are consumed without
   * changing the screen.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.dorvarel.quranabdulrahmanalsudais.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded playlist replaces the activity's, with
   * repeat reset to OFF and the previous shuffle mode kept, and is then synced with the service
   * and shown. PLAYLIST_NOT_LOADED falls back to expanding, PLAYLIST_SAVED needs no action, and an
   * ERROR whose status is ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service receives the new playlist here only
        // if it has none or is playing the same one, so playback of another playlist is not taken
        // over.
        if ((Radio71056.this.audioService == null) || ((Radio71056.this.audioService.getPlaylist() != null) && (!Radio71056.this.audioService.getPlaylist().isSamePlaylist(Radio71056.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so the outgoing playlist's shuffle mode carries over.
        Playlist.ShuffleMode playbackMode = Radio71056.this.getPlaybackMode();
        Playlist loadedPlaylist = Radio71056_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio71056.this.playlist = loadedPlaylist;
          Radio71056.this.playlist.repeatMode = repeatMode;
          Radio71056.this.playlist.playbackMode = playbackMode;
          Radio71056.this.syncServicePlaylist(Radio71056.this.playlist);
          Radio71056.this.refreshPlaylistView();
          // The loaded playlist is written straight back, refreshing the saved file.
          Radio71056.this.savePlaylistToFile();
          if (updateService)
          {
            Radio71056.this.audioService.setPlaylist(Radio71056.this.playlist);
            Radio71056.this.audioService.playerType = 3;
          }
          Radio71056.this.updateNowPlaying();
          // Paused playback of this playlist restarts the blinking time label.
          if ((Radio71056.this.audioService != null) && (Radio71056.this.isPlayingThisPlaylist()) && (Radio71056.this.audioService.getState() == AudioService.State.Paused)) {
            Radio71056.this.startBlinking();
          }
        }
        return;
      }
      if ("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio71056.this.expandPlaylist();
        return;
      }
      // Handled like a load, but nothing is saved here, since expandPlaylist passed
      // SAVE_AFTER_EXPANDING; the spinner stops afterwards.
      if ("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio71056.this.audioService == null) || ((Radio71056.this.audioService.getPlaylist() != null) && (!Radio71056.this.audioService.getPlaylist().isSamePlaylist(Radio71056.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playbackMode = Radio71056.this.getPlaybackMode();
        Playlist loadedPlaylist = Radio71056_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio71056.this.playlist = loadedPlaylist;
          Radio71056.this.playlist.repeatMode = repeatMode;
          Radio71056.this.playlist.playbackMode = playbackMode;
          Radio71056.this.syncServicePlaylist(Radio71056.this.playlist);
          Radio71056.this.refreshPlaylistView();
          if (updateService)
          {
            Radio71056.this.audioService.setPlaylist(Radio71056.this.playlist);
            Radio71056.this.audioService.playerType = 3;
          }
        }
        Radio71056.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // STATUS names a PlaylistStatus constant, and only ERROR_EXPANDING has an effect.
        String status = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            Radio71056.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors service broadcasts onto the controls, but only while the service plays this playlist.
   * TRACK_CHANGED has no effect of its own, and ERROR shows its message, when present, as the
   * title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.STATE");
        intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", 0);
        // valueOf requires the STATE extra to name an AudioService.State constant. Preparing
        // resets the time and seek bar and shows pause; Stopped resets progress and blanks a real
        // title; Playing refreshes everything; Paused shows play and starts the blink.
        switch (AudioService.State.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updateNowPlaying();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Every state change redraws the list, so rows are rebound with the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // SEEK_POSITION is handed to TimeFormatter.formatMillis and also used directly as seek
          // bar progress.
          int position = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
          return;
        }
        int position = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.formatMillis(position));
        return;
      }
      if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the no_track placeholder. While the service is stopped and a real
        // title is shown, the incoming text is replaced by a blank instead.
        String nowPlaying = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED".equals(action))
        && ("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist item with the
   * files on disk and with the service's playback. It returns true when any record changed, so
   * that onPostExecute redraws the list.
   */
  final class PlaylistCacheTask
    extends AsyncTask<Object, Integer, Boolean>
  {
    Radio71056 owner;

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      Playlist ownerPlaylist = owner.playlist;
      boolean result = false;
      if ((ownerPlaylist != null) && (owner.audioCacheService != null))
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean autoDownload = NetworkState.isAutoDownloadAllowed();
        if (owner.audioService != null)
        {
          boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.none() is used, so no item matches as
          // current.
          AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.none();
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              boolean isCurrentItem = item.isSameItem(currentItem);
              if (owner.audioCacheService.hasItem(fromUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                // A saved record whose file is missing, or whose storage is unavailable, is
                // unmarked. An unsaved DOWNLOADED record becomes saved when its file exists and
                // falls back to NONE when it does not.
                if (cacheItem.saved)
                {
                  if (!(storageAvailable && owner.hasCachedFile(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setSaved(fromUri, false);
                    result = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if (storageAvailable && owner.hasCachedFile(cacheItem.fileName)) {
                    owner.audioCacheService.setSaved(fromUri, true);
                  } else {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                // Queued items start downloading when auto-download is allowed. A PLAYING or
                // STREAMING record that is not the service's current track in this playlist is set
                // to STOPPED.
                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri, false);
                  }
                }
                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
                {
                  owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                  result = true;
                }
              }
              // The current track's record is set from the service: STREAMING or PLAYING while
              // playing, and PAUSED while paused.
              if (playingThisPlaylist && isCurrentItem)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                  }
                  result = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run. A saved record whose file is present, and
          // any unsaved record that is not DOWNLOADED, is skipped without touching result.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              if (owner.audioCacheService.hasItem(fromUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                if (cacheItem.saved)
                {
                  if (storageAvailable && owner.hasCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setSaved(fromUri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && owner.hasCachedFile(cacheItem.fileName)) {
                    owner.audioCacheService.setSaved(fromUri, true);
                  } else {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
      // A cancelled task (onStop cancels it), or one that changed nothing, leaves the list alone.
      if ((!isCancelled()) && (result) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Connects the activity to AudioService and refreshes the controls first. If the service holds a
   * non-empty playlist that is the same one, the activity adopts the service's instance so both
   * share one object; if the service has none or an empty one, the activity's playlist is handed
   * over. A service playing a different playlist is left as it is. Any autoplay request then runs,
   * with the track request taking precedence over the track-0 flag.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio71056.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Radio71056.this.serviceBound = true;
      Radio71056.this.updateNowPlaying();
      if ((Radio71056.this.audioService != null) && (Radio71056.this.isPlayingThisPlaylist()) && (Radio71056.this.audioService.getState() == AudioService.State.Paused)) {
        Radio71056.this.startBlinking();
      }

      if ((Radio71056.this.playlist != null) && (Radio71056.this.audioService != null))
      {
        Playlist servicePlaylist = Radio71056.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio71056.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio71056.this.playlist = servicePlaylist;
            Radio71056.this.audioService.playerType = 3;
            Radio71056.this.audioService.reload(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio71056.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Radio71056.this.audioService.setPlaylist(Radio71056.this.playlist);
          Radio71056.this.audioService.playerType = 3;
          Radio71056.this.audioService.reload(false);
        }
        if (Radio71056.this.autoPlayTrack >= 0)
        {
          Radio71056.this.playTrack(Radio71056.this.autoPlayTrack);
          Radio71056.this.autoPlayTrack = -1;
          Radio71056.this.autoPlayPending = false;
          return;
        }
        if (Radio71056.this.autoPlayPending)
        {
          Radio71056.this.playTrack(0);
          Radio71056.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still points at the old service until onDestroy.
      Radio71056.this.serviceBound = false;
    }
  };

  /**
   * On connection the cache service gets its current file and preloads this screen's cache file; a
   * disconnect clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio71056.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Radio71056.this.cacheServiceBound = true;
      Radio71056.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio71056.this.audioCacheService.preload("Radio71056_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio71056.this.cacheServiceBound = false;
      Radio71056.this.ringtoneDialogTask = null;
    }
  };

  // Blinks the elapsed-time label while playback is paused.
  private RepeatingTask blinkAnimator = new RepeatingTask(new Runnable()
  {
    @Override
    public final void run()
    {
      // Flips visibility on each tick: with progressVisible false the label turns invisible and
      // the flag becomes true, so the next tick shows the label again.
      if (currentTimeView != null)
      {
        if (progressVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        progressVisible = !progressVisible;
      }
    }
  });

  /**
   * Once-a-second tick started by updateNowPlaying. It shows the service's position on the seek
   * bar and time label, or 0:00 when the service reports -1. It reposts itself only while the
   * service is still playing, so it stops on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
          }
          else
          {
            // Position -1 is passed to the seek bar as it is; only the label switches to 0:00.
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }

        // Without a seek bar only the label is updated, and the repost goes through the label
        // instead.
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
}
