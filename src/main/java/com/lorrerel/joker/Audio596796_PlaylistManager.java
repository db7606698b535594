/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can query progress through
 * readStatus and its helpers without binding to the service. A successful load or expand stores
 * its result in a static field returned by getCurrentPlaylist. Expand and save work on that stored
 * playlist, so one must be stored first, by a load or by setCurrentPlaylist. A cancel intent is
 * handled in onStartCommand on the main thread, setting flags that the worker checks after loading
 * or expanding.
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

public class Audio596796_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file; setStatus writes the status name into it under
	 * PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.lorrerel.joker.Audio596796.PlaylistManager";
	private static final String ACTION_PREFIX = "com.lorrerel.joker.Audio596796.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.lorrerel.joker.Audio596796.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorrerel.joker.Audio596796.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorrerel.joker.Audio596796.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorrerel.joker.Audio596796.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lorrerel.joker.Audio596796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.joker.Audio596796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.joker.Audio596796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lorrerel.joker.Audio596796.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.lorrerel.joker.Audio596796.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These keys are shared by request intents and response broadcasts: filename, status and
	 * playlist id are also put into the broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread; setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Replaced for each operation and kept in fields so that onStartCommand and onDestroy can
	 * cancel whichever one is in progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set only by a cancel intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	public Audio596796_PlaylistManager() {
		super("Audio596796_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String inFilePath) {
		/*
		 * Creates an intent which can be used to tell the PlaylistManager to
		 * load a playlist.
		 * 
		 * context is the context of the calling class.
		 * inFilePath is the name of the playlist file.
		 */
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596796_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inFilePath);
		// A max age of 0 turns off the age check in loadPlaylist, unlike the 24-hour default
		// onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Opens the playlist file and reads the playlist from it.
	 * 
	 * @param inFilePath the name of the playlist file
	 * @param inMaxAgeMillisecs the maximum age of the file, or 0 for any age
	 * 
	 * @return the loaded playlist, or null if it could not be loaded or is
	 * too old
	 */
	private Playlist loadPlaylist( String inFilePath, long inMaxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {

				// The time is taken before load(), so the time spent opening does not count toward
				// the file's age.
				final long requestDateTime = System.currentTimeMillis();
				playlistStore.load(this, inFilePath);
				// If the loader was cancelled without failing, no status is set here and null is
				// returned; onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = requestDateTime - playlistStore.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before the request, age exceeds the limit, so the status becomes STALE and
					// null is returned. A negative age, meaning a timestamp after the request, is
					// also stale. With a max age of 0 the first test fails and any age is
					// accepted.
					if ((0 < inMaxAgeMillisecs) && ((age < 0) || (age > inMaxAgeMillisecs))) {
						/*
						 * The caller wants an up-to-date playlist.
						 */
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						/*
						 * Pass the playlist to the audio service.
						 */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static, so the stored playlist is shared by every instance of the service and outlives a
	 * single service run.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Reads the persisted status, so it works whether or not the service is running; UNKNOWN is
	 * returned when nothing has been stored. Enum.valueOf throws IllegalArgumentException for a
	 * stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper inContextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = inContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}
	
	static boolean isExpanding(ContextWrapper inContextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(inContextWrapper));
	}
	
	/**
	 * True while either operation that reads the playlist resources or file is under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper inContextWrapper) {
		PlaylistStatus result = readStatus(inContextWrapper);
		return ((PlaylistStatus.LOADING == result) || (PlaylistStatus.EXPANDING == result));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper inContextWrapper) {
		PlaylistStatus result = readStatus(inContextWrapper);
		return ((PlaylistStatus.SAVING == result) || (PlaylistStatus.EXPANDING == result));
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		loadedPlaylist = value;
	}
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
	 * SAVED broadcast carries the filename and the early return skips the error path; an
	 * IOException is printed and falls through to the same ERROR_SAVING report.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore, but onDestroy leaves it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(responseIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the error status before
	 * calling this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * Called once when the PlaylistManager is first created.  Obtains the
	 * local broadcast manager used for all responses.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every response broadcast goes through this manager, so the handlers depend on onCreate
		// having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is not
		// interrupted. The loader is cancelled by setting its state directly; the expander through
		// cancel().
		if (PlaylistStatus.SAVING != status) {
			if ((null != playlistStore) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (null == intent)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
			// missing.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation outranks the result: even a loaded playlist is discarded without being
			// stored.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				//Something cancelled the load, so report it.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(responseIntent);
				}
			}
			else {
				// Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a stored playlist the request ends at the outer else with ERROR_EXPANDING
			// and neither filename nor id.
			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			if (null != playlist) {
				playlistId = playlist.id;
				int resFileNames		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitleList		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescriptionList	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypeList	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist newList = null;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test, so saving may be requested; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (null != playlist) {
					Resources res = getResources();
					if (null != res) {
						// The expander starts from the current playlist's id and name, then copies
						// its selection, shuffle mode, playback position and repeat mode into the
						// expanded list.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[]	fileNames		= res.getStringArray(resFileNames);
							String[]	titleList		= res.getStringArray(resTitleList);
							String[]	descriptionList	= res.getStringArray(resDescriptionList);
							String[]	trackTypeList	= res.getStringArray(resTrackTypeList);
							playlistExpander.selectedIndex = playlist.selectedIndex;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.playbackPosition = playlist.playbackPosition;
							playlistExpander.repeatMode = playlist.repeatMode;
							// The four string arrays are passed in order: file names, titles,
							// descriptions, track types.
							newList = playlistExpander.expand(fileNames, titleList, descriptionList, trackTypeList).build();
						}
					}
				}
				
				// Checked again after expanding, because a cancel may arrive while expand() runs.
				if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					//Something cancelled the expanding, so indicate that we did not complete it.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	
				if (null != newList) {
					setStatus(PlaylistStatus.EXPANDED);
					/*
					 * Pass the playlist to the audio service.
					 */
					AudioService.onPlaylistExpanded(playlist);
					if (newList != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the expanded list whose id the broadcast carries.
						setCurrentPlaylist(newList);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					// The save runs on the same worker thread after the EXPANDED broadcast, moving
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newList, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again when its inputs are valid, otherwise it replaces it
			// with ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	/**
	 * Receive the ACTION_CANCEL intent and set variables to make all parts of
	 * the operation stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running request. The cancel intent is still
		// queued by super.onStartCommand, but onHandleIntent has no branch for it and ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
