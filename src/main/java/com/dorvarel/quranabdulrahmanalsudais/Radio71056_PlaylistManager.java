/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. onHandleIntent dispatches
 * by action: LOAD reads a file into a Playlist, EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. The last
 * playlist that was loaded or expanded is kept in a static field that other classes can read and
 * replace. Each status change also goes to private shared preferences, so the static
 * is...Expanding helpers can query progress from outside the service. Cancel intents are acted on
 * in onStartCommand on the main thread, and the volatile fields carry that request to the job
 * running on the worker thread.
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

public class Radio71056_PlaylistManager extends IntentService {
	/**
	 * Prefix of the action and broadcast strings below; other classes get it through
	 * getActionPrefix.
	 */
	private final static String ACTION_PREFIX = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.";

	static final String ACTION_LOAD = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.action.EXPAND";

	/**
	 * LOADED carries the filename and playlist id, and NOT_LOADED carries the filename and the
	 * status name that gives the reason.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the status name, plus the filename or the playlist id when the caller has one.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, onHandleIntent uses
	 * one day (24*60*60*1000 = 86,400,000 ms).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.dorvarel.quranabdulrahmanalsudais.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Private preferences file that holds the single STATUS key written by storeStatus.
	 */
	private static final String PREFERENCES_FILENAME = "com.dorvarel.quranabdulrahmanalsudais.Radio71056.PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the helper
	 * objects the worker thread created.
	 */
	private volatile Playlist.PlaylistIo playlistIo;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value stored in preferences; sendError and the NOT_LOADED broadcast read
	 * this field, so updateStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and not cleared in this class; while it is true, LOAD and EXPAND
	 * report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance; it is set after a successful load or
	 * expand and by setCurrentPlaylist, and SAVE and EXPAND work on it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Radio71056_PlaylistManager() {
		super("Radio71056_PlaylistManager");
	}

	/**
	 * Create an intent that you can send to the {@link Radio71056_PlaylistManager}
	 * class to load a playlist. The intent accepts a playlist of any age.
	 *
	 * @param context the context from which you call this method
	 * @param filename the filename with extension, the same name that was used
	 *                 when the playlist was saved
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71056_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// a maximum age of 0 turns off the age check in loadPlaylist
		final long maxPlaylistAgeInMillis = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistAgeInMillis);
		return intent;
	}

	/**
	 * Returns null when the file load was cancelled, when the playlist is stale, or on a missing file
	 * or I/O error. Each case except a cancel sets the matching status. onHandleIntent reports a
	 * cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeInMillis) {
		// The current time is read before the file is loaded, and the age is measured from that
		// time to the file's modification time.
		Playlist playlist = null;
		// init
		playlistIo = new Playlist.PlaylistIo();
		if (playlistIo == null) {
			return playlist;
		}

		// process
		try {
			// read the playlist file and its modification time
			long currTimeInMillis = System.currentTimeMillis();
			playlistIo.load(this, filename);

			// go on only if loading was not stopped
			if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
				// check age
				long playlistAgeInMillis = currTimeInMillis - playlistIo.lastModified;
				// Example: with a maximum of 86,400,000 ms and a file modified two days earlier,
				// the age is 172,800,000 ms, so the status is STALE and null is returned; a
				// negative age (a modification time in the future) also counts as stale.
				if (maxPlaylistAgeInMillis > 0 && (playlistAgeInMillis < 0 || playlistAgeInMillis > maxPlaylistAgeInMillis)) {
					// playlist is too old
					updateStatus(PlaylistStatus.STALE);
				} else {
					// read playlist items
					playlist = playlistIo.read(this);
					// FRESH is stored before AudioService is told, so a status read during that
					// callback already shows the load as done.
					updateStatus(PlaylistStatus.FRESH);

					// AudioService receives the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass; a missing file maps to NOT_FOUND, not ERROR_LOADING.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		// When the read was cancelled or failed without an exception, no status is set here, so
		// the status stays as the caller left it.
		return playlist;
	}

	/**
	 * Reads the stored status rather than the service field, so any activity or service can call
	 * it; the result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// storeStatus writes enum names with name(), so valueOf maps them back; a name that
			// matches no constant would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes replace the playlist that later SAVE and EXPAND intents use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything; success gives SAVED and a SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// validate
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		// SAVING is set before writing, so onDestroy leaves the write running and
		// isSavingOrExpanding reports it.
		updateStatus(PlaylistStatus.SAVING);
		// init
		playlistIo = new Playlist.PlaylistIo(playlist);
		if (playlistIo == null) {
			return;
		}

		// process
		try {
			playlistIo.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The field is set before storing, because the broadcasts that follow read the field.
	 */
	private void updateStatus(final PlaylistStatus status) {
		// set
		this.status = status;

		// store
		storeStatus(PREFERENCE_STATUS, status);
	}

	private void sendPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status from the field, so callers set it with updateStatus first.
	 */
	private void sendError(String filename, String playlistId) {
		// send to activity
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * All three helpers read the stored status, so they give an answer even while no service
	 * instance exists.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs before any intent is handled, because every send method
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a non-saving playlistIo is marked as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.cancelReason = Playlist.PlaylistIo.CancelReason.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike playlistIo above.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends 0, which turns the age check off; senders that leave the
				// extra out get the one-day default.
				long maxPlaylistAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillis);

					// Cancellation is checked after the load returns, from three sources: the
					// cancelled flag, the reader, and an expander left over from an earlier
					// EXPAND; CANCELLED_LOADING replaces whatever status loadPlaylist set.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						// send to activity
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is set before the broadcast, so receivers can call
							// getCurrentPlaylist right away.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = playlist.id;

				Playlist expandedPlaylist = null;
				// Each of the four ids must name an existing string-array resource; 0, the default
				// when an extra is absent, is not a valid id, and getStringArray would throw.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag extra is true and the filename is not empty;
				// savePlaylist itself rejects a null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and name, and the
						// fields copied below carry over its remaining properties before the
						// resource arrays are added.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] types = resources.getStringArray(track_types_res_id);

							// carry the playlist's properties over to the expanded playlist
							Playlist.PlaylistBuilder builder = playlistExpander;
							builder.description = playlist.description;
							builder.files = playlist.files;
							builder.imageUrl = playlist.imageUrl;
							builder.tracks = playlist.tracks;
							builder.itemClassName = playlist.ownerClassName;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// The builder is checked after build returns, because onStartCommand or onDestroy
				// may have cancelled it while it ran.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the broadcast and before the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// send to activity
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one, so the save below and
						// later SAVE intents write it.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// save playlist
					if (saveAfterExpanding) {
						// Runs within the same intent, so the status moves from EXPANDED to SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}


			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if that is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, so the
				// cancel reaches a job that is already running; the CANCEL intent is still queued
				// and does nothing in onHandleIntent.
				cancelled = true;

				if (playlistIo != null) {
					playlistIo.cancelReason = Playlist.PlaylistIo.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, so onDestroy also runs its cancel path.
				stopSelf();
			}

		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
