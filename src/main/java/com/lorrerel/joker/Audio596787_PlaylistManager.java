/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist being worked on lives in a static
 * field, so expand and save act on whatever a load, an expand or setCurrentPlaylist last stored
 * there. Progress is kept in a volatile field and mirrored to shared preferences, so other
 * components can read it through readStatus without binding to the service. A cancel intent takes
 * effect in onStartCommand on the main thread, where it flags the loader or expander while the
 * worker is still busy.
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

public class Audio596787_PlaylistManager extends IntentService {
	/**
	 * Written by loadPlaylist or savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel intent, so any load or expand still handled by this
	 * instance afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory status that broadcasts carry; readStatus returns the copy persisted by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	private static final String ACTION_PREFIX =
			"com.lorrerel.joker.Audio596787.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME="com.lorrerel.joker.Audio596787.PlaylistManager";
	private static final String PREFS_STATUS="STATUS";

	private static final String PLAYLIST_LOADED_ACTION=
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_ERROR_ACTION=
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_ACTION=
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION=
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION=
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives the service instance; it is written on the worker thread after a
	 * successful load or expand and read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio596787_PlaylistManager() {
		super("Audio596787_PlaylistManager");
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored value must be a PlaylistStatus name,
	 * because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
	 * used however old it is.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent=new Intent(ACTION_LOAD, null, context,
				Audio596787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that the worker thread is still running.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			// loader null means maybe it is already done

			if(expander != null) {
				expander.cancel();
			}
			// expander null means maybe it is already done

			this.stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is performing a save, so it is left alone; otherwise a
		// pending or running loader is cancelled.
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename;
				Playlist playlist;
				long maxAgeMilliSecs;

				// Gather a little bit of info from the intent
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra defaults to 86400000 ms, which is one day.
				maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename fails at once, before any loader is created.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation overrides any result, so even a playlist read before the cancel
					// is dropped and reported as CANCELLED_LOADING.
					if(cancelled ||
							// loadPlaylist returns null if cancellation was requested
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent=new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast is sent, so
								// receivers can fetch the playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// When the load returns null without a cancel, the reason loadPlaylist
							// stored, e.g. NOT_FOUND or STALE, travels in EXTRA_STATUS.
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds when this intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once, so a later change to the static field does not affect this
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				final Playlist expandedPlaylist;
				String filename;
				int filesResId, titlesResId, descriptionsResId, typesResId;
				boolean saveAfterExpanding = false;
				if(sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// find the file names list
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// find the titles list
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					// find the descriptions list
					descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					// find the track types list
					typesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty check; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion starts skips the work entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						if(sourcePlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								expander =
										new Playlist.PlaylistExpander(sourcePlaylist.id,
												sourcePlaylist.name);
								if(expander != null) {
									final String[] files, titles, descriptions, trackTypes;
									// Resources.getStringArray throws NotFoundException for an id
									// that does not name a string array, so all four resource ids,
									// which default to 0, must be sent.
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(typesResId);

									expander.selectedIndex = sourcePlaylist.selectedIndex;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.playbackPosition = sourcePlaylist.playbackPosition;
									expander.repeatMode = sourcePlaylist.repeatMode;
									expandedPlaylist =
											expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked again after expand returns, because a cancel can arrive from the
					// main thread while it runs.
					if(cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(sourcePlaylist);

						if(expandedPlaylist != null) {
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the broadcast on this thread, so the stored status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_CANCEL.equals(action)) {
				// Nothing necessary to do
			}
		}
	}

	/**
	 * Replaces loader, so a cancel during the save reaches the saving loader, while onDestroy
	 * skips it because status is SAVING. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed, and adds the
	 * filename or playlist id only when one is given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sets FRESH on success, STALE when the file is too old, NOT_FOUND, or ERROR_LOADING. On a
	 * cancel without a failure it leaves the status as LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return null;
		}
		try {
			long now, fileAge;
			playlist = null;
			// The clock is read before loading, so the time spent reading does not count toward
			// the file's age.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null, with ERROR_LOADING for a failed read. The caller detects a cancel
			// through loader.isCancelled().
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With the one-day default, a file stamped 25 hours ago is 90000000 ms old, which is
			// over 86400000, so it is STALE; a timestamp in the future gives a negative age and is
			// stale too.
			fileAge = now - loader.timestamp;
			if(maxAgeMilliSecs > 0 &&
					(fileAge < 0 || fileAge > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified on a fresh load, before the caller checks whether a cancel
			// should discard the result.
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}
}
