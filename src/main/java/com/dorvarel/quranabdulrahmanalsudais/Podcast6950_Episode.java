package com.dorvarel.quranabdulrahmanalsudais;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast6950_Episode extends AndromoActivity {

	/**
	 * Static, so one value is shared by every instance. When false, the Download, Cancel and
	 * Delete options-menu items stay hidden, and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Sent to the audio service as its player type and compared against the PLAYER_TYPE extra of
	 * STATE_CHANGED broadcasts. Broadcasts carrying any other type reset this screen's progress
	 * and buttons instead of applying the state.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Passed to setCurrentFile whenever the cache service connects or is already bound in onStart.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Preloaded next to AUDIO_CACHE_FILENAME. A LOADED broadcast naming either file refreshes the
	 * download menu items.
	 */
	private static final String PODCAST_CACHE_FILENAME = "Podcast6950_cache.dat";

	/**
	 * Index of the activity class name in the first class array that lists it, found once in
	 * onCreate and passed to ActivityInfo.getTitle in showTrack. Stays -1 when neither array has
	 * the name.
	 */
	int activityIndex = -1;

	/**
	 * Static and shared; only isParentReachable reads it.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist whose episodes this screen shows. It may be the manager's current playlist or
	 * the service's own instance, and it stays null until one of them supplies a playlist.
	 */
	private Playlist playlist = null;
	/**
	 * Index of the episode on screen, -1 when none. It can differ from playlist.getCurrentIndex()
	 * and from the service's currentTrackIndex, and most UI decisions compare against those two.
	 */
	private int trackIndex = -1;
	private boolean showShare = false;
	/**
	 * Mode used by the Play button and the Play context item. It is re-read from preferences on
	 * every onStart. STREAM plays the URI directly; any other mode downloads first.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Posts the delayed status restore after a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Colour used for the control icons and texts until applyTintColor replaces it from the
	 * toolbar theme or swatch.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * statusText and the view fields below are looked up lazily by id the first time they are
	 * needed. onStop clears statusText and seekBar so that later calls look them up again.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The four menu item fields are set in onCreateOptionsMenu and are null until the options menu
	 * exists, so every use checks them for null first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;

	/**
	 * audioServiceBound turns true only in onServiceConnected. audioServiceBinding turns true as
	 * soon as bindService is requested, so a second onStart before the connection arrives does not
	 * bind twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Connection to the audio service. On connect it adopts or hands over the playlist; on
	 * disconnect it clears the reference so every later path sees audioService == null.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder exposes the service through serviceReference. If get() yields null, the
			// callback returns early and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			audioServiceBound = true;

			// Runs before the reconciliation below, so the seek bar reflects the service's state
			// for the playlist this screen held when the connection arrived.
			updateSeekBar();

			// This reconciles this screen's playlist (from Podcast6950_PlaylistManager) with the one the service holds. The
			// service's playlist is replaced only when it is empty or idle, so opening an episode
			// never interrupts a different playlist that is preparing, playing or paused.
			if (playlist != null) {
				// When the service already plays an equal playlist, this screen switches to the
				// service's own object, so later getCurrentIndex and state reads come from the
				// playlist the service is advancing.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// No tracks
					// Give the service this screen's playlist
					audioService.setPlaylist(playlist);
					// The player type is set together with each playlist handover, so broadcasts
					// from the service carry PLAYER_TYPE_PODCAST for this playlist.
					audioService.playerType = PLAYER_TYPE_PODCAST;
				}
				else {
					// Check the playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The playlists match
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != AudioService.State.Preparing &&
							servicePlaylist.state != AudioService.State.Playing &&
							servicePlaylist.state != AudioService.State.Paused) {
						// The service's playlist differs and is idle: give the service this screen's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
				}

				// Makes onPrepareOptionsMenu run again, so Go to current track is recomputed now
				// that audioService is set.
				supportInvalidateOptionsMenu();

				// This second check is always true here, because the early return above already
				// handled a null service.
				if (audioService != null) {
					// Only when the playlist's current track is the one on screen, the service is
					// paused, and both hold the same item, the blinking current-time text is
					// stopped and left visible.
					if (playlist.getCurrentIndex() == trackIndex) {
						AudioService.State playerState = audioService.getState();
						if (playerState == AudioService.State.Paused) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null && playlistItem.isSameItem(audioService.getCurrentItem())){
								stopBlinking();
							}
						}
					}
				}
			}
			else {
				// No playlist - set UI components from service's playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// is non-empty, was loaded by the podcast player, and is owned by this class.
				// Ownership means an exact ownerClassName match or a class name containing
				// ownerTag.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
					String activityClassName = Podcast6950_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerTag)) {
						playlist = servicePlaylist;
						// Shows whichever track the service's playlist is on, which also sets
						// trackIndex.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioServiceBinding is left as it is here; onStop resets it together with
			// audioServiceBound.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Set only by audioServiceConnection and cleared by it and by onStop, so every method reads it
	 * through a null check.
	 */
	private AudioService audioService;

	/**
	 * Same bound/binding pair as for the audio service, here for the cache service.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBinding = false;
	/**
	 * Connection to the audio cache service. On connect it selects and preloads the cache files,
	 * then brings the status text, seek position and menu items up to date for the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Set even when the reference is null, so onStart's else branch will not bind again.
			// The code below and elsewhere checks audioCacheService itself.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// Selects the current cache file before preloading the podcast one. onStart
				// repeats the same pair of calls when the service is already bound.
				audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
				audioCacheService.preload(PODCAST_CACHE_FILENAME);

				if (playlist != null) {
					// When no item exists for trackIndex, only the menu items are refreshed.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Set the seek bar and current time to cache values
						boolean isCurrentTrack = false;
						if (audioService != null) {
							// True only when the service plays an equal playlist at the same index
							// as the one shown.
							isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						}
						// If the service is on this track, updateSeekBar already set the live
						// position. Otherwise the saved position is shown, e.g. a stored 90000
						// puts the bar at 90000 ms.
						if (!isCurrentTrack) restoreCacheProgress(item.uri);
					}
					// Refreshes the menu even when no item exists, so the download items are
					// hidden or shown to match the cache service's answers.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Set only by cacheServiceConnection and cleared by it and by onStop.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Toggled by the blinker on each run to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast6950_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the same first array that onCreate searches for
		// activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only under a theme that themeChecker reports as
		// "material".
		return (themeChecker.hasTheme(this, "material"));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// super.onCreate is expected to call the setContentView() override above, which is why
		// findViewById can be used below.
		super.onCreate(savedInstanceState);

		// All three receivers registered in onStart use this local manager, so they only get
		// broadcasts sent inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast6950_activity_title);

		// Music control panel
		ViewStub controlsPanel = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated once with the episode controls layout. With NO_ID the inflated root
		// keeps the id from its own layout instead of taking one from the stub.
		if (controlsPanel != null) {
			controlsPanel.setLayoutResource(R.layout.episode_controls);
			controlsPanel.setInflatedId(View.NO_ID);
			View controlsView = controlsPanel.inflate();
			if (controlsView == null) {
				controlsPanel.setVisibility(View.GONE);
			}
		}

		// Play and pause get click listeners and are registered for the context menu, so a long
		// press opens the menu built in onCreateContextMenu.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// updatePlayPauseButtons also uses this container and swaps its click listener between
		// play and pause.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) registerForContextMenu(buttonsView);

		// The search runs once per instance. Each array lists class names relative to the package,
		// so each entry is prefixed with the package name and compared with the fixed podcast
		// class name. For example, an entry "Podcast6950" at position 3 of the first array gives
		// activityIndex 3. The index is a position within whichever array matched, and the outer
		// loop stops at the first array with a match.
		if (activityIndex == -1) {
			// Find this activity's position in the activity class arrays
			int classArrayIds[] = {R.array.activity_000_classes, R.array.hidden_activity_classes};
			String activityClassName = "com.dorvarel.quranabdulrahmanalsudais.Podcast6950";
			for (int i = 0; i < classArrayIds.length; i++) {
				int arrayId = classArrayIds[i];
				String[] arrayClasses = getResources().getStringArray(arrayId);
				// Array items are class names relative to the package
				String packageName = getPackageName() + ".";
				// The inner loop compares every entry until the first match.
				int arrayItemCount = arrayClasses.length;
				for (int j = 0; j < arrayItemCount; j++) {
					String currentArrayItem = packageName + arrayClasses[j];
					if (activityClassName.equals(currentArrayItem)) {
						activityIndex = j;
						break;
					}
				}
				if (activityIndex != -1) break;
			}
		}

		if (savedInstanceState != null) {
			// onSaveInstanceState always writes "Track", so a restored instance gets back the last
			// shown index, possibly -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			// Get track index from the intent
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast6950_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		// The ad goes into contentAdLayout here and again in onDelayedAdLoad.
		PlaybackNotifier.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys adjust the music stream the
		// audio service plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xffffffff is the marker for "take the text colour from the toolbar theme"; see
		// applyTintColor.
		applyTintColor(0xffffffff);

	} // onCreate()

	/**
	 * Called with the toolbar's colour swatch. A backgroundColor of 0xffffffff leaves the control
	 * panel and header backgrounds as they are. textColor is passed on to applyTintColor, where
	 * 0xffffffff means take the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}

	/**
	 * Resolves tintColor and paints the play and pause icons and five text views with it. With the
	 * 0xffffffff marker it reads the toolbar_theme attribute; if that resolves to 0, tintColor
	 * keeps its previous value. Any other value is used as the colour itself.
	 */
	private void applyTintColor(int preferredTextColor) {
		if (preferredTextColor == 0xffffffff) {
			int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
			}
		}
		else {
			tintColor = preferredTextColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colour with tintColor.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusLabel = (TextView) findViewById(R.id.status_text);
		if (statusLabel != null) {
			statusLabel.setTextColor(tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Runs when an existing instance gets a new intent. setIntent makes later getIntent calls,
	 * including the one in onStart, read the new extras.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Get and set the new intent
		if (intent != null) {
			setIntent(intent);
			// Get and update the current playlist
			Playlist currentPlaylist = Podcast6950_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one; otherwise the screen keeps
			// its current playlist.
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			// Get and show the track index
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the screen keeps its current track.
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	/**
	 * The visible Play button and the buttons container use this listener while nothing is playing
	 * on this track. It plays in the mode chosen by preferences.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			playItem(playbackMode);
			getActivityTitleForAnalytics();
		}
	};
	
	/**
	 * Swapped onto the container by updatePlayPauseButtons while this track is playing.
	 */
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	};

	/**
	 * Builds the long-press menu for the play, pause and container views from the current download
	 * and playback state. The ids 11 to 19 are the ones onContextItemSelected handles. Without the
	 * cache service or a playlist the menu gets only its header title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu == null) return;

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) return;

		// If the current item is not downloadable or the file is already downloaded, show Play / Pause / Stop, else show download and play
		AudioItem item = playlist.getItem(trackIndex);
		// getCurrentFile returns the uri of the item at trackIndex, so this branch covers a
		// downloadable item that is not downloaded yet. Every other case, including a null item,
		// takes the else branch.
		if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
			//If item can be downloaded,
			if (downloadsEnabled && canStartDownload(getCurrentFile())) {
				// Download and play, and plain Download, are offered only while the cache status
				// is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
				addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
			}
			//If file is queued or being downloaded, enable Cancel Download
			if (isQueuedOrDownloading(getCurrentFile())) {
				// Cancel covers both a queued and an active download.
				addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
			}
			//If file is not streaming, downloading, downloaded, playing or paused, enable Stream
			boolean canStream = false;
			// audioCacheService cannot be null here, because the method already returned when it
			// was.
			if (audioCacheService != null) {
				String fileName = getCurrentFile();
				CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
				if (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED) {
					canStream = true;
				}
			}
			if (canStream) {
				addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
			}
			// Pause and Stop refer to this track only. isServiceOnShownTrack is false without a
			// service, so the audioService calls after && do not run on null.
			if (isServiceOnShownTrack() && audioService.isPlaying()) {
				addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
			}
			if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
			}
		}
		else {
			// Nothing to download
			if (audioService == null) {
				// With no service, isServiceOnShownTrack is false, so Play is always added here.
				if (!isServiceOnShownTrack() || !audioService.isPlaying()) addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
			}
			else {
				// Play is shown unless the service is playing this very track; Pause only while it
				// plays; Stop while it plays or is paused.
				if (!isServiceOnShownTrack() || !audioService.isPlaying()) addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
				if (isServiceOnShownTrack() && audioService.isPlaying()) addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
				if (isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only when the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete depends only on the downloaded state, so it also appears in the else branch above
		// for a file that is already downloaded.
		if (audioCacheService.isDownloaded(getCurrentFile())) {
			addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so each id appears at most once,
	 * whatever super or earlier branches added.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Handles the context items added above. Cases that break instead of returning reach the
	 * analytics call and return true after the switch. Unknown ids go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		default:
			return super.onContextItemSelected(item);
		// Case 11 downloads with autoplay. The pending intent, built with a fresh notification id,
		// is what the cache service is given to start playback once the file is ready.
		case 11: { // Download and Play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int notificationId = NotificationIds.next();
					PendingIntent notificationIntent = Podcast6950.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, notificationId);
					if (audioCacheService != null) {
						// In this call the second argument is false and the third, true, asks for
						// autoplay; the plain Download case passes only the uri and false.
						audioCacheService.download(getCurrentFile(), false, true, notificationIntent);
					}
					else {
						// If the cache service is not available, send a download request
						Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
						// Without a bound cache service, the same request is sent as a DOWNLOAD
						// start intent carrying the uri, the autoplay flag and the pending intent
						// as extras.
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", getCurrentFile());
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY_INTENT", notificationIntent);
						startService(serviceIntent);
					}
					// This break leaves the switch, so the analytics call after it runs. When the
					// playlist or item is null, the case returns true without doing anything.
					break;
				}
			}
			return true;
		}
		// Case 12 downloads without autoplay, either through the bound service or through a
		// DOWNLOAD start intent with AUTOPLAY false.
		case 12: { // Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				// If the cache service is not available, send a download request
				Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		// Cancel works only through a bound cache service; there is no intent route for it.
		case 13: { // Cancel Download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case 14: {
			// Stream
			playItem(PlayMode.STREAM);
			// Cases 14 and 15 differ only in mode: 14 always streams, 15 uses the preferred
			// playbackMode.
			break;
		}
		case 15: {
			// Play
			playItem(playbackMode);
			break;
		}
		case 16: {
			// Pause
			if (isServiceOnShownTrack()) pausePlayback();
			// pausePlayback checks the shown track again itself, so this outer check only saves
			// the call.
			return true;
		}
		case 17: {
			// Stop
			if (isServiceOnThisPlaylist()) {
				// Stop applies whenever the service holds this playlist, whichever track it is on.
				Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		case 18: {
			// Rewind
			if (isServiceOnThisPlaylist()) {
				// Rewind seeks the service to 0 and stores position 0 for the playlist's current
				// item, which is the track the service is on and may not be the one shown. The
				// seek bar is reset only when the service is on the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setPosition(currentItem.uri, 0);
					}
				}
				// Set the seek bar and current time text
				if (getSeekBar() != null && isServiceOnShownTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		case 19: {
			// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCacheItem(getCurrentFile());
			}
			else {
				Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
		}
		// The result is not used; the call is only made before returning true.
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the options menu and keeps references to the items that onPrepareOptionsMenu and
	 * updateCacheMenuItems show and hide. Share is kept as an always-visible action with its icon
	 * only when showShare is true; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared. For example, with the service on
	 * this playlist at index 5 and track 2 shown, Go to current track is visible; with track 5
	 * shown it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isServiceOnThisPlaylist = isServiceOnThisPlaylist();
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						isServiceOnThisPlaylist && currentTrackIndex != -1 &&
						currentTrackIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// If downloads are enabled, adjust Download and Delete visibility
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			// The download rules here match updateCacheMenuItems, except that Cancel is also shown
			// for a QUEUED file here, while updateCacheMenuItems checks DOWNLOADING only.
			String currentFile = getCurrentFile();
			boolean isCurrentTrackDownloadable = false;
			AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null) {
				isCurrentTrackDownloadable = item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isCurrentTrackDownloadable && canStartDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCurrentTrackDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				// Delete is offered only for a downloadable item that is already downloaded.
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Every handled case returns true; unknown ids go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		Intent intent;

		switch (itemId) {

		case R.id.share: {
			// The shared text is "title (artist, album, date) uri", where each part in parentheses
			// appears only when non-empty. For example, title "Ep 1", artist "X" and a parsable
			// date give "Ep 1 (X, <abbreviated date>) " followed by the uri. If the date text does
			// not parse, it is left out but the parentheses remain.
			String episodeText = "";
			String sharedTitle = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(this.trackIndex);
				if (audioItem != null)
				{
					String itemTitle = audioItem.title;
					String audioItemArtist = audioItem.artist;
					String audioItemAlbum = audioItem.album;
					String episodeDateText = audioItem.date;
					// Only one of the three chains below runs: the first present part starts the
					// list and later parts are joined with ", ".
					boolean showArtist = (audioItemArtist != null && audioItemArtist.length() > 0);
					boolean showAlbum = (audioItemAlbum != null && audioItemAlbum.length() > 0);
					boolean showDate = (episodeDateText != null && episodeDateText.length() > 0);
					if (showArtist || showAlbum || showDate) {
						itemTitle += " (";
						if (showArtist) {
							itemTitle += audioItemArtist;
							if (showAlbum) {
								itemTitle += ", " + audioItemAlbum;
							}
							if (showDate) {
								Date episodeDate = Timestamps.parse(episodeDateText);
								if (episodeDate != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (showAlbum) {
							itemTitle += audioItemAlbum;
							if (showDate) {
								Date episodeDate = Timestamps.parse(episodeDateText);
								if (episodeDate != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (showDate) {
							Date episodeDate = Timestamps.parse(episodeDateText);
							if (episodeDate != null) {
								itemTitle += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					episodeText = itemTitle + audioItem.uri;
				}
				// With a playlist, sharedTitle is replaced even when no item exists, which leaves
				// it as "". Without a playlist it stays the activity title.
				sharedTitle = episodeText;
			}
			intent = new Intent(Intent.ACTION_SEND);
			// Set the MIME type
			intent.setType("text/plain");
			// Add the link to the message
			String shareText = getString(R.string.listening_to, sharedTitle);
			// The text is the listening_to string formatted with sharedTitle, sent as a plain-text
			// ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		}

		case R.id.stop:
			// Same rule as the Stop context item: the service must hold this playlist.
			if (isServiceOnThisPlaylist()) {
				intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		// Jumps to the playlist's current track. A toast is shown only when there is no playlist
		// or it has no current index (-1).
		case R.id.goto_current_track: {
			int messageResId = 0;
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				}
				else {
					messageResId = R.string.no_current_track;
				}
			}
			else {
				messageResId = R.string.error_no_playlist;
			}
			if (messageResId != 0) {
				Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Same as the Download context item: through the bound service or through a DOWNLOAD start
		// intent.
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				// If the cache service is not available, send a download request
				Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			break;
		}

		// Cancel works only through a bound cache service.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;

		// Delete through the bound service, or through a DELETE start intent carrying the uri.
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteCacheItem(getCurrentFile());
			}
			else {
				Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			break;
		}

		// Same steps as the Rewind context item: seek to 0, store 0 for the service's current
		// item, and reset the bar only on the shown track.
		case R.id.rewind:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setPosition(currentItem.uri, 0);
					}
				}
				// Set the seek bar and current time text
				if (getSeekBar() != null && isServiceOnShownTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish() ends the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the shown index for onCreate to restore; -1 is stored when no track is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the playlist, shows the track, re-reads the preferred play mode, binds both services,
	 * registers the receivers and updates the seek bar. Everything bound or registered here is
	 * released in onStop, so each start/stop pair registers each receiver once.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// A playlist kept from before, such as one adopted from the service, is not replaced by
		// the manager's.
		if (playlist == null) {
			playlist = Podcast6950_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Show the track from the saved state or the Intent
			if (trackIndex != -1) {
				// An index from saved state or an earlier showTrack wins over the intent extra.
				// The extra is read only while trackIndex is still -1.
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Check the current playback mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to the audio service
		if (!audioServiceBound && !audioServiceBinding) {
			// The START intent carries the player type, and BIND_AUTO_CREATE creates the service
			// if it is not running. The flag blocks a second bind until onStop resets it.
			audioServiceBinding = true;
			Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the audio cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			// The cache service is started before it is bound, so under Android's started-service
			// rules it keeps running after onStop unbinds. BIND_IMPORTANT raises its priority
			// while this screen is bound.
			cacheServiceBinding = true;
			Intent intent = new Intent("com.dorvarel.quranabdulrahmanalsudais.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// On a restart with the binding still open, the cache files are selected and preloaded
			// again the same way the connection callback does it.
			if (cacheServiceBound ){
				// If already bound, load the cache file if not previously loaded
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
					audioCacheService.preload(PODCAST_CACHE_FILENAME);
				}
			}
		}
		
		// Register the audio service receiver with the intent filter
		if (audioServiceReceiver == null) {
			// Receiver for the audio service's state, position, track, now-playing-text and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered only while its field is null, and onStop
			// nulls the field after unregistering.
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register the downloader receiver with the intent filter
		if (fileDownloaderReceiver == null) {
			// Receiver for raw download progress, cancellation and errors.
			IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Register the cache service receiver with the intent filter
		if (audioCacheServiceReceiver == null) {
			// Receiver for the cache service's status broadcasts.
			IntentFilter filter = new IntentFilter("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DELETED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.LOADED");
			filter.addAction("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// On a first start the service is not connected yet, so this only looks up the seek bar.
		// The connection callback calls updateSeekBar again.
		updateSeekBar();

	} // onStart()

	/**
	 * Shows the episode at trackIndex. If there is no playlist or no item at that index, it
	 * returns before changing this.trackIndex, so an unknown index such as -1 from a missing extra
	 * leaves the screen as it was.
	 */
	private void showTrack(int trackIndex) {

		if (playlist == null) return;

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;

		// Set before the UI updates below, because getCurrentFile, the menu updates and
		// refreshPlaybackState all read this.trackIndex.
		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String dateText = "";
		// A parsable date becomes relative text, such as minutes or days ago. Unparsable text is
		// shown as it is, and an empty date hides the date view.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = Timestamps.parse(audioItem.date);
			Date now = new Date();
			if (date != null) {
				// MINUTE_IN_MILLIS makes a minute the smallest unit reported, so an episode a few
				// seconds old reads "0 minutes ago" rather than in seconds. A date that cannot be
				// parsed is shown as raw text.
				long minResolution = DateUtils.MINUTE_IN_MILLIS;
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), minResolution, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateText = audioItem.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			String trackString;
				// x_of_y gets a 1-based position, e.g. index 0 in a 12-item playlist gives 1 and
				// 12.
				trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size()); // One-based
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) trackText.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateTextView != null) dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// Only a null description is replaced with the no_description text; an empty one is
			// shown empty.
			if (description == null) description = getString(R.string.no_description);
			descriptionText.setText(description);
		}

		String artist = null;
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// The download progress bar stays only while the file is DOWNLOADING, so PROGRESS
		// broadcasts can keep updating it.
		updateCacheStatus(audioItem.uri);

		CacheItem.CacheStatus cacheState = getCacheState(audioItem.uri);
		if (cacheState != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Set the maximum seek value to the duration
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				// duration is in seconds while the seek bar works in milliseconds, matching the
				// service position and formatMillis. A 125-second episode gives a max of 125000.
				seekBar.setMax(audioItem.duration * 1000);
			}	
		}

		// Only a positive saved position moves the seek bar.
		restoreCacheProgress(audioItem.uri);

		// Update the menu items
		updateGotoTrackItem();
		// Recomputed for the new track because download and delete visibility depend on the item
		// and its cache status.
		updateCacheMenuItems();

		// Check the audio service to see if we can get more up-to-date playback information
		refreshPlaybackState();

		// The result is not used; the call is only made here.
		getActivityTitleForAnalytics();

		StringBuilder logMessage = new StringBuilder();
		logMessage.append("Podcast");
		logMessage.append(" (").append(ActivityInfo.getTitle(this, activityIndex)).append(")");

	}

	/**
	 * The view is looked up on first use and kept.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
	
	/**
	 * The view is looked up on first use and kept. The blinker and startBlinking work only after
	 * this field is set.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Each run flips currentTimeText between VISIBLE and INVISIBLE; how often it runs is up to
	 * RepeatingTask.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {	
		@Override
		public void run() {
			if (currentTimeText != null) {
				int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
				currentTimeText.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts only once currentTimeText has been found, and shows the text straight away so the
	 * cycle starts from visible.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the cycle and leaves the text visible, whatever phase it stopped in.
	 */
	private void stopBlinking() {

		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up the seek bar again, then fills it from the service when it is prepared on the shown
	 * track, otherwise from the cache's saved position. It also installs the drag listener and
	 * sets the play/pause buttons. Nothing beyond the lookup happens while audioService is null.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			// Same test as isServiceOnShownTrack(), done inline: an equal playlist and the same
			// index.
			boolean isServiceOnShownTrack = true;
			if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
				isServiceOnShownTrack = false;
			}
			if (audioService.currentTrackIndex != trackIndex) {
				isServiceOnShownTrack = false;
			}

			// Only a prepared service on the shown track supplies the live duration and position,
			// both in milliseconds.
			if (audioService.isPrepared() && isServiceOnShownTrack) {

				// A playlist is loaded, update the seek bar
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// A duration of 0 or less shows 0:00 as the total time.
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater loop while playing.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {

				// Restore the position saved in the cache for the current track
				AudioItem currentItem = null;
				// Without a service on this track, the saved cache position is shown, or 0 when
				// none is saved.
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int position = audioCacheService.getPosition(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service only the bar is reset; the current-time text keeps
					// what it showed.
					seekBar.setProgress(0);
				}

			}

            // A new listener replaces the old one on each call. Only changes made by the user are
            // handled.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                	if (fromUser && audioService != null) {
                		boolean isSamePlaylist = false;
                		boolean isSameTrackIndex = false;
                		if (playlist != null) isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                		if (audioService.currentTrackIndex == trackIndex) isSameTrackIndex = true;
                		if (isSamePlaylist && isSameTrackIndex){
                			// The service seeks only when it is on this track.
                			audioService.seekTo(progress);
                		}
                		// The time text and the saved position change on any drag, even while
                		// another track plays. playItem later reads this bar position as SEEK_TO,
                		// so dragging to 60000 on a stopped track makes the next play start at
                		// 60000 ms.
                		setCurrentTime(TimeFormatter.formatMillis(progress));
                		if (audioCacheService != null) {
                			audioCacheService.setPosition(getCurrentFile(), progress);
                		}
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

			// Set the correct button (Play / Pause)
			updatePlayPauseButtons(audioService.isPlaying() && isServiceOnShownTrack);

		}
	}

	// Updates the seek bar and current time once a second while playing; runs on the UI thread
	private Runnable progressUpdater = new Runnable() {

		// Refreshes the bar from the service while it plays or is paused on the shown track, and
		// posts itself again one second later only while playing. A pause or stop therefore ends
		// the loop after at most one more run.
		@Override
		public void run() {

			// After onStop nulls seekBar, a pending run does nothing and does not post again.
			if (seekBar != null && audioService != null) {

				if (audioService.isPlaying() || audioService.isPaused()) {

					boolean isSamePlaylist = false;
					boolean isSameTrackIndex = false;
					if (playlist != null) {
						isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					if (audioService.currentTrackIndex == trackIndex) {
						isSameTrackIndex = true;
					}
					// For another track or playlist the bar is left untouched, but the loop keeps
					// running while the service plays.
					if (isSamePlaylist && isSameTrackIndex){
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatMillis(currentPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {

						// Run again in one second
						seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Pauses only when the service holds this playlist at the shown index. The cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {

		boolean isSamePlaylist = false;
		boolean isSameTrackIndex = false;
		if (audioService != null && playlist != null) {
			isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			isSameTrackIndex = audioService.currentTrackIndex == trackIndex;
		}
		if (isSamePlaylist && isSameTrackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * True only with a bound service, a playlist equal to the service's, and the service's
	 * currentTrackIndex equal to the shown index.
	 */
	private boolean isServiceOnShownTrack() {
		boolean isServiceOnShownTrack = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					isServiceOnShownTrack = true;
				}
			}
		}
		return isServiceOnShownTrack;
	}

	/**
	 * True whenever the service holds an equal playlist, whichever track it is on.
	 */
	private boolean isServiceOnThisPlaylist() {
		boolean isServiceOnThisPlaylist = false;
		if (audioService != null && playlist != null) {
			isServiceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isServiceOnThisPlaylist;
	}

	/**
	 * Compares with the playlist's own current index rather than the service's, and needs no
	 * service.
	 */
	private boolean isCurrentTrack() {
		boolean isCurrentTrack = false;
		if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
			isCurrentTrack = true;
		}
		return isCurrentTrack;
	}

	/**
	 * False without a cache service. Otherwise true for any status other than the four listed,
	 * e.g. NONE, PAUSED or ERROR.
	 */
	private boolean canStartDownload(String currentFile) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus fileCacheStatus = audioCacheService.getStatus(currentFile);
		return (fileCacheStatus != CacheItem.CacheStatus.QUEUED &&
				fileCacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
				fileCacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
				fileCacheStatus != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * False without a cache service; otherwise true for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus fileCacheStatus = audioCacheService.getStatus(currentFile);
		return (fileCacheStatus == CacheItem.CacheStatus.QUEUED ||
				fileCacheStatus == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * False without a cache service; otherwise true for DOWNLOADING only.
	 */
	private boolean isDownloading(String currentFile) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching
	 * action, so tapping the container pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The uri of the shown item, which is the key every cache-service call and every broadcast
	 * filter in this screen uses.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// "" when there is no playlist or no item at trackIndex; isCurrentFile rejects an empty
		// name, so no broadcast matches then.
		return "";
	}

	/**
	 * NONE stands in for every status while the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheState(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * The bar position in milliseconds, 0 when no seek bar is found. playItem sends it as SEEK_TO.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Looks the view up again only after onStop has cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Returns whether the given file name is the current track's file
	private boolean isCurrentFile(String fileName) {
		String currentFile = getCurrentFile();
		// null and "" never match, even when getCurrentFile also returns "".
		return fileName != null && fileName.length() > 0 && fileName.equals(currentFile);
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void updateCacheStatus(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
			showCacheStatus(cacheStatus);
		}
	}

	private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its own label.
			if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
					cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Used for texts that are not cache status labels, such as progress, errors, buffering and
	 * deleted.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the bar only while the download is incomplete: 40 of 100 is visible, 100 of 100 hides
	 * it.
	 */
	private void showDownloadProgress(int value, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(value);
			downloadProgress.setVisibility(value < total ? View.VISIBLE : View.GONE);
		}
	}

	// Update the seek bar progress from the cache service
	private void restoreCacheProgress(String fileName) {
		// Only a positive saved position moves the bar; 0 or less leaves it as it is.
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(fileName);
			if (position > 0) {
				if (getSeekBar() != null){
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu, but the menu is invalidated only when at
	 * least one item actually changes, to avoid redrawing it on every progress broadcast. Without
	 * a cache service or a playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems() {

		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			boolean isCurrentTrackDownloadable = false;
			AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null) {
				isCurrentTrackDownloadable = item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);
			}
			if (downloadItem != null) {
				boolean shouldBeVisible = isCurrentTrackDownloadable && canStartDownload(currentFile);
				if (downloadItem.isVisible() != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here Cancel follows DOWNLOADING only, not QUEUED.
				boolean shouldBeVisible = isCurrentTrackDownloadable && isDownloading(currentFile);
				if (cancelDownloadItem.isVisible() != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
				if (deleteItem.isVisible() != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows Go to current track when the service holds this playlist and the playlist's current
	 * index is not the shown track. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean shouldShow = false;
			if (audioService != null && trackIndex != -1) {
				if (isServiceOnThisPlaylist() && !isCurrentTrack()) {
					shouldShow = true;
				}
			}
			boolean needInvalidate = gotoCurrentTrackItem.isVisible() != shouldShow;
			if (needInvalidate) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same handling as applyPlayerState, but the state is read directly from the service instead
	 * of from a broadcast, and only while the service is on the shown track.
	 */
	private void refreshPlaybackState() {

		// Nothing happens until the service is bound; the connection callback and the broadcasts
		// take over from there.
		if (audioService == null) return;

		// The buttons are set before the early return, so with the service on another track, Play
		// is shown.
		updatePlayPauseButtons(audioService.isPlaying() && isServiceOnShownTrack());
		if (!isServiceOnShownTrack()) return;

		// The four states are handled as in applyPlayerState. Any other state only updates the
		// buttons above.
		AudioService.State playerState = audioService.getState();
		if (playerState == AudioService.State.Playing) {
			updateSeekBar();
			startBlinking();
			String fileName = getCurrentFile();
			// A status already known to the cache service, e.g. DOWNLOADED, is shown instead of
			// PLAYING.
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
			showCacheStatus(cacheStatus);
		}
		else if (playerState == AudioService.State.Paused) {
			stopBlinking();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (playerState == AudioService.State.Stopped) {
			resetProgress();
			startBlinking();
			String fileName = getCurrentFile();
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
			showCacheStatus(cacheStatus);
		}
		else if (playerState == AudioService.State.Preparing) {
			// Buffering is shown only for a downloadable item that is not cached yet; local, asset
			// or cached items just blink.
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean isCached = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
					if (!isCached) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the bar and the time text back to the start without touching the service or the cache.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);    		    		
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
			
		setCurrentTime("0:00");
	}

	/**
	 * Start playing the current item.
	 */
	private void playItem(PlayMode mode)
	{
		// With no playlist or an invalid index, nothing is sent to the service.
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;

		// Load the current playlist into the service
		if (audioService != null) {
			// Every play hands this playlist to the service, replacing whatever it held, and
			// reloads it before the PLAY intent arrives.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.reload(true);
		}

		// The item is read only after the service holds the playlist, so a null item here still
		// leaves the service with the new playlist.
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local and asset items play at once. Downloadable non-live items go through the cache.
		// Any other item gets no PLAY intent in this method.
		if (item.isLocal() || item.isAsset()) {
			// Play the item directly
			Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			// Playback starts where the seek bar is, and that position is also stored in the
			// cache, e.g. a bar at 90000 starts at 90000 ms.
			int seekToMs = getSeekProgress();
			serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_TO", seekToMs);
			if (audioCacheService != null) {
				audioCacheService.setPosition(item.uri, seekToMs);
			}
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			// Starts the service with PLAY, and binds or refreshes the seek bar depending on
			// whether it is already bound.
			startAndBindAudioService(serviceIntent);
		}
		else if (!item.type.isLiveStream() && item.isDownloadable()) {
			// If downloadable
			if (audioCacheService != null) {
				// A cached file plays from the cache whatever the mode.
				if (audioCacheService.isDownloaded(item.uri)) {
					// Start the audio service to play the cached file
					Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					int seekToMs = getSeekProgress();
					serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_TO", seekToMs);
					audioCacheService.setPosition(item.uri, seekToMs);
					CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.PLAYING;
					// STREAMING is shown instead of PLAYING when the service is already streaming
					// this same file.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						cacheState = CacheItem.CacheStatus.STREAMING;
					}
					showCacheStatus(cacheState);
					startAndBindAudioService(serviceIntent);
				}
				else {
					// In STREAM mode an uncached file plays from its URI; any other mode downloads
					// it first with autoplay.
					if (mode == PlayMode.STREAM) {
						// Play by streaming the URI
						Intent serviceIntent = new Intent("com.dorvarel.quranabdulrahmanalsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
						int seekToMs = getSeekProgress();
						serviceIntent.putExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_TO", seekToMs);
						audioCacheService.setPosition(item.uri, seekToMs);
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.STREAMING;
						// PLAYING is shown instead of STREAMING when the service is already
						// playing a cached copy of this file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingCachedFile()){
								cacheState = CacheItem.CacheStatus.PLAYING;
							}
						}
						showCacheStatus(cacheState);
						startAndBindAudioService(serviceIntent);
					}
					else {
						// Download first
						if (!canStartDownload(item.uri)) return;
						// Playing returns early without a message when canStartDownload is false,
						// e.g. while the file is queued or downloading.
						String fromUri = item.uri;
						if (fromUri != null && fromUri.length() > 0) {
							// The current bar position is saved first, so autoplay after the
							// download can resume from it.
							if (NetworkState.isStorageAvailable()) {
								audioCacheService.setPosition(item.uri, getSeekProgress());
								boolean autoPlay = true; 
								// The pending intent built with a fresh notification id starts
								// playback once the download is done; a false result means no
								// download started.
								boolean downloading = audioCacheService.download(fromUri, false, autoPlay, Podcast6950.buildPendingPlayIntent(this, playlist, trackIndex, item.title, NotificationIds.next()));
								if (!downloading) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			else {
				// A downloadable item cannot be played or fetched without the cache service, so
				// only a toast is shown.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Start the audio service and bind.
	 *
	 * @param intent    the Intent used to start the audio service
	 */
	private void startAndBindAudioService(Intent intent) {
		// The started service keeps running after this screen unbinds. A bind is requested only
		// while not bound; otherwise the seek bar is refreshed right away.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Mirrors the audio service's broadcasts onto this screen. Each one is matched against the
	 * shown track first.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.STATE_CHANGED".equals(action)) {
				// Extract data included in the Intent
				String state = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.STATE");
				// A broadcast without a player type reads as 0, which is not the podcast type, so
				// it resets the UI.
				int playerType = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.dorvarel.quranabdulrahmanalsudais.extra.CURRENT_ITEM");
				// The state is applied only for podcast playback when the playlist's current index
				// is the shown track and the broadcast item is the playlist's current item.
				if (playerType == PLAYER_TYPE_PODCAST && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					// valueOf needs the exact name of an AudioService.State constant.
					applyPlayerState(AudioService.State.valueOf(state));
					// Playing may change whether "Go to current track" should be shown
					if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
						// Playing can change the service's index, so the Go to current track item
						// is recomputed.
						updateGotoTrackItem();
					}
				}
				else {
					// Update the UI when not the current playing item
					resetProgress();
					// Any broadcast not about the shown track resets progress, shows Play and
					// blinks the time.
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE");
				// Only positions for the shown file are applied; each one is also stored as that
				// file's saved position.
				if (isCurrentFile(fileName)) {
					// Extract data included in the Intent
					int seekPosition = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.SEEK_POSITION", 0);
					// A missing SEEK_POSITION extra reads as 0.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(fileName, seekPosition);
					}
				}
			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Do nothing, keep the default now playing text for this podcast
			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.TRACK_CHANGED".equals(action)) {

				// Broadcasts of any player type are followed. A missing extra gives -1, which
				// showTrack ignores when no item exists at it.
				int trackIndex = intent.getIntExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast6950_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Maps a player state onto the buttons, seek bar, blinking time and status text. Playing
	 * refreshes the bar and shows the cache status, or PLAYING; Paused stops blinking; Stopped
	 * resets progress; Preparing may show buffering.
	 */
	private void applyPlayerState(AudioService.State playerState) {

		// Only Playing shows the pause button.
		updatePlayPauseButtons(playerState == AudioService.State.Playing);

		if (playerState == AudioService.State.Playing) {
			updateSeekBar();
			startBlinking();
			String fileName = getCurrentFile();
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheStatus.PLAYING);
			showCacheStatus(cacheStatus);
		}
		else if (playerState == AudioService.State.Paused) {
			stopBlinking();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (playerState == AudioService.State.Stopped) {
			resetProgress();
			startBlinking();
			String fileName = getCurrentFile();
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheStatus.STOPPED);
			showCacheStatus(cacheStatus);
		}
		else if (playerState == AudioService.State.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean isCached = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
					if (!isCached) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Prefers whatever status the cache service reports, e.g. DOWNLOADED, and uses fallbackStatus
	 * only when that status is NONE or no cache service is bound.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus fallbackStatus) {
		CacheItem.CacheStatus cachedStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cachedStatus = audioCacheService.getStatus(fileName);
		}
		if (cachedStatus != CacheItem.CacheStatus.NONE) {
			fallbackStatus = cachedStatus;
		}
		return fallbackStatus;
	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Shows progress, cancellation and errors for the shown file's download; broadcasts about
	 * other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// Missing byte extras read as 0.
						long progress = intent.getLongExtra("com.dorvarel.quranabdulrahmanalsudais.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dorvarel.quranabdulrahmanalsudais.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows progress of total and the bar is
						// updated; without one, only the byte count is shown.
						if (total > 0) {
							String message = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							// The long byte counts go through TimeFormatter.toProgressValue to get
							// the ints ProgressBar takes.
							showDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
						}
						else {
							String message = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						// Sent on each progress broadcast, but updateCacheMenuItems invalidates
						// the menu only when a visibility changes.
						updateCacheMenuItems();
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A cancelled download hides the progress bar and brings the download
						// items back.
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// A non-empty error message is shown inside the error_message text;
						// otherwise the generic ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Handles the cache service's status broadcasts. Except for LOADED, each acts only when the
	 * uri matches the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILENAME");
				// Either of the two cache files finishing loading can change what the cache
				// reports, so the menu is recomputed.
				if (cacheFileName != null && (cacheFileName.equals(AUDIO_CACHE_FILENAME) ||
						cacheFileName.equals(PODCAST_CACHE_FILENAME))) {
					updateCacheMenuItems();
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateCacheMenuItems();
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// Set the cache service's file download cache status to downloaded
						hideDownloadProgress();
						updateCacheMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						// Stores DOWNLOADED, together with the live position if the service is on
						// the shown track.
						saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted message stays for 4500 ms, after which the runnable below
						// shows the real status again.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Return to PLAYING or PAUSED after the delay
							handler.postDelayed(new Runnable() {
								// Shows PLAYING or PAUSED from the service if it reports either,
								// and otherwise the cache status for whatever file is on screen
								// when the runnable fires.
								@Override
								public void run() {
									// The service fields may have been cleared by onStop by the
									// time this runs, so both are checked again.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheStatus.PAUSED);
										}
										else {
											if (audioCacheService != null) {
												showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
											}
										}
									}
									else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									updateCacheMenuItems();
								}
							}, 4500); // milliseconds
						}
						// The toast appears at once, alongside the temporary status text.
						Toast.makeText(Podcast6950_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.CANCELLED".equals(action)) {

				// Same handling as the downloader's CANCELLED, but the progress bar is left as it
				// is.
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.ERROR".equals(action)) {

				// This broadcast names the file in the FILE extra rather than FROM_URI.
				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}

			}
			else if ("com.dorvarel.quranabdulrahmanalsudais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String fromUri = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The status arrives by name; valueOf needs an exact CacheItem.CacheStatus
						// constant, and a missing extra is ignored.
						String statusName = intent.getStringExtra("com.dorvarel.quranabdulrahmanalsudais.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							showCacheStatus(status);
							updateCacheMenuItems();
						}
					}
				}

			}
		}
	}

	/**
	 * A seekPosition of -1 means the audio service is not bound or not on this track, so only the status is stored.
	 * Nothing is stored without the cache service and a playlist.
	 */
	private void saveCacheStatus(String fileName, CacheItem.CacheStatus status) {
		// A null file name, a missing cache service or a missing playlist makes this a no-op.
		if (fileName != null && audioCacheService != null && playlist != null) {
			int seekPosition = -1;
			if (audioService != null && isServiceOnShownTrack()) {
				seekPosition = audioService.getPosition();
			}
			// A live position from the service is stored together with the status; -1 stores the
			// status alone.
			if (seekPosition != -1) {
				audioCacheService.setPositionAndStatus(fileName, seekPosition, status);
			}
			else {
				audioCacheService.setStatus(fileName, status);
			}
		}
	}

	/**
	 * Undoes everything onStart set up. The service fields are nulled, the receivers are
	 * unregistered and the cached statusText and seekBar views are cleared, so nothing started here keeps updating this
	 * screen after it stops. A progressUpdater run that fires later finds seekBar null and does
	 * not re-post itself.
	 */
	@Override
	public void onStop() {

		// requestSaveIfChanged runs before the cache reference is cleared below, so it still gets
		// the bound service, or null if none is bound.
		super.onStop();

		AudioCacheService.requestSaveIfChanged(this, audioCacheService);

		// Close the service connection to prevent resource leaks
		if (audioServiceBound) {
			// Both flags are reset so the next onStart binds again. Only a connected service is
			// unbound here.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Unregister local broadcast listeners
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The next updateSeekBar/getSeekBar/resetProgress or showCacheStatus/setStatusMessage call looks these views up
		// again by id.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Loads the ad again into the same layout when the base activity signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		PlaybackNotifier.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
