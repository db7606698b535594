/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every request first records a PlaylistStatus,
 * both in a volatile field and under the key "STATUS" in private shared preferences, so readStatus
 * and the is... helpers can check progress from any ContextWrapper. The current playlist lives in
 * a static field: expand and save read it as their input, and load and expand replace it just
 * before broadcasting success. A cancel intent is caught in onStartCommand, ahead of the queue,
 * which sets a flag and cancels the active loader or expander; onDestroy does the same cleanup,
 * except that it leaves a saving loader alone.
 */
package com.lorrerel.joker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio596795_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.lorrerel.joker.PlaylistManager.extra.";
	/**
	 * Name of the preferences file that holds the status; setStatus writes it and readStatus reads
	 * it, so callers outside the service see the same value.
	 */
	private static final String STATUS_PREF = "com.lorrerel.joker.Audio596795.PlaylistManager";

	/**
	 * Broadcast actions are this prefix plus one of the outcome names below, for example
	 * com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_LOADED.
	 */
	private static final String ACTION_BROADCAST_PREFIX =
			getActionPrefix() + "broadcast.";
	private static final String MISCELLANEOUS_ERROR = "ERROR";
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_ARRAY_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// One day, used when a load request carries no maximum age.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so every broadcast path can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is static, so it outlives the service instance. Expand and save both start from it, so
	 * a load or setCurrentPlaylist must have stored a playlist first.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * UNKNOWN is kept only in memory; the preferences keep whatever status was stored last.
	 */
	private volatile PlaylistStatus status
			= PlaylistStatus.UNKNOWN;
	// Set by onStartCommand when a cancel request arrives.
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, and reached from onStartCommand and onDestroy on the
	 * main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	public Audio596795_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio596795_PlaylistManager");

	}

	public static String getActionPrefix() {
		return "com.lorrerel.joker.Audio596795.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAgeMillis > 0), so
	 * a file of any age loads. The one-day default applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio596795_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. This class writes the key only through setStatus,
	 * using name(), which valueOf maps back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.
				getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.
					valueOf(sharedPreferences.
							getString(
									"STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, so they reflect the last setStatus even after the
	 * service has stopped; onDestroy does not reset it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The current status goes along with the error, so receivers can tell, for example,
	 * ERROR_SAVING from CANCELLED_EXPANDING. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PREFIX + MISCELLANEOUS_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, the loader is not marked cancelled. Otherwise a loader is marked only
		// while it is running or pending.
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader storage = this.storage;
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		Playlist.PlaylistExpander expander = this.expander;
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status is set before the handler runs, so readers see LOADING, EXPANDING or
			// SAVING for as long as it takes. A save takes its playlist from the static field, not
			// from the intent.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0 here, so the one-day default applies only to
				// intents built some other way.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				handleActionLoad(filename, maxAgeMillis);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				handleActionSave(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do, cancellation is handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// the worker is already handling. The cancel intent still goes to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				) {
			cancelled = true;
			if (storage !=  null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only on the FRESH path. Otherwise it returns null and leaves the status
	 * as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		storage = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (storage != null) {
			PlaylistStatus status;
			try {
				// Taken before the read, so the age is measured from when the load started.
				long currentTimestamp = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled read returns null and leaves the status at LOADING; a failed one
				// sets ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
					// the start, age 90000000 is over the limit, so the result is STALE and null.
					// A timestamp in the future gives a negative age and is also stale.
					long age = currentTimestamp - storage.timestamp;
					if (maxAgeMillis > 0L &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before handleActionLoad stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(result);
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				// This clause must come before the IOException clause, which would otherwise catch
				// it, so a missing file reports NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch paths reach this line; the try block always returns.
			setStatus(status);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Also reached after an expand, where it replaces EXPANDED. While the status is
			// SAVING, onDestroy does not cancel the loader.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			} else {
				try {
					storage.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PREFIX + PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Expands the last playlist with the tracks from the string array
	 * resources named in the intent, optionally saving the result.
	 */
	private void handleActionExpand(Intent intent) {
		Playlist result = null;
		boolean save = false;
		Playlist seed = getCurrentPlaylist();
		if (seed != null) {
			String playlistID = seed.id;
			int filesResID = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false. With the save
			// flag set, it then reaches savePlaylist, which rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// A cancel that arrived before the expand started is reported without reading any
			// resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seed.id);
				result = null;
				return;
			} else if (seed == null) {
				result = null;
			} else {
				Resources res = getResources();
				if (res == null) {
					result = null;
				} else {
					expander = new Playlist.PlaylistExpander(seed.id, seed.name);
					if (expander == null) {
						result = null;
					} else {
						String[] filesArray = res.getStringArray(filesResID);
						String[] titlesArray = res.getStringArray(titlesResID);
						String[] descriptionsArray = res.getStringArray(descriptionsResID);
						String[] trackTypesArray = res.getStringArray(trackTypesResID);
						// The seed's selection, shuffle, playback position and repeat mode are
						// copied, so the expanded playlist carries on from the same place.
						expander.selectedIndex = seed.selectedIndex;
						expander.shuffleMode = seed.shuffleMode;
						expander.playbackPosition = seed.playbackPosition;
						expander.repeatMode = seed.repeatMode;
						result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			// This is checked after building, so a cancel during expand leaves lastPlaylist
			// unchanged and reports CANCELLED_EXPANDING.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the seed, not the result, and is notified before lastPlaylist
				// is replaced.
				AudioService.onPlaylistExpanded(seed);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting so that receivers calling
					// getCurrentPlaylist see the expanded playlist.
					setCurrentPlaylist(result);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expand broadcast. savePlaylist moves the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else {
			// With no current playlist there is nothing to expand, so the error goes out with
			// neither a filename nor an id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * Loads the named playlist file and broadcasts whether it was loaded.
	 */
	private void handleActionLoad(String filename, long maxAgeMillis) {
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else {
			Playlist result = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns. Either the flag or a cancelled
			// loader or expander (the expander may be left over from an earlier expand in this
			// instance) ends in CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
			if (!cancelled &&
					(
							(storage == null || !storage.isCancelled())
									&& (expander == null || !expander.isCancelled()))) {
				if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PREFIX +
								PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting so that receivers calling
						// getCurrentPlaylist see the loaded playlist.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PREFIX +
							PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Saves the given playlist to the named file.
	 */
	private void handleActionSave(Playlist playlist, String filename) {
		// Called with the static current playlist, so a save needs an earlier load, expand or
		// setCurrentPlaylist.
		savePlaylist(playlist, filename);
	}

}
