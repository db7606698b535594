package com.lorrerel.joker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrerel.joker.Playlist.PlaylistExpander;
import com.lorrerel.joker.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/* 
 * Loads, expands and saves playlists in the background.
 * Results are reported through local broadcasts, and the current status is kept in the shared preferences.
 */
public class Audio596788_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
	 * thread, hence volatile. It is never reset, so every later intent handled by this instance
	 * also sees the cancel.
	 */
	private volatile boolean cancelled;										// True once a cancel request has been received
	private volatile PlaylistLoader loader;									// The current loader, if the playlist is currently being loaded or saved
	private volatile PlaylistExpander expander;								// The current expander, if the playlist is currently being expanded
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		// The current playlist status; loading, expanding, failed, saved, etc. Also stored to the shared preferences
	private LocalBroadcastManager broadcastManager;							// Sends the broadcasts that report status updates
	
	/**
	 * Static, so the loaded playlist outlives the service instance that produced it and is shared
	 * with other classes in the process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio596788_PlaylistManager() {
		super("Audio596788_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {			// Getter for the currently loaded Playlist
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {	// Setter for the currently loaded Playlist
		currentPlaylist = pl;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {												// Functions that read the status
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding().
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	
	static boolean isExpanding(ContextWrapper ctx) {											//  "
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {												//  "
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static PlaylistStatus readStatus(ContextWrapper ctx) {									// Reads the playlist status from the shared preferences file
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException unless the stored string is a
			// PlaylistStatus name. setStatus() only ever writes status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {														// The prefix used for this service's intent actions
		return ACTION_PREFIX;
	}
	
	/* Creates an Intent that tells this service to load a playlist from the given filename */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio596788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// A maximum age of 0 disables the staleness check
		return intent;
	}
	
	private static final String ACTION_PREFIX = "com.lorrerel.joker.Audio596788.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";						// Intent actions we respond to
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";					//	"
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";						//	"
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";					//	"
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";			// Actions for the Intents we broadcast
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";				//	"
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";		//	"
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	//	"
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	//	"
	private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";	// Extras passed with the Intents
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";		//	"
	private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";	//	"
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	//	"
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";	//	"
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";	//	"
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	//	"
	private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";		//	"
	private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";					//	"
	static final String PREFS_NAME = "com.lorrerel.joker.Audio596788.PlaylistManager";				// The name of our shared preferences settings file
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Clean up before quitting
		if(this.status != PlaylistStatus.SAVING) {					// A running save is left to finish
			if(this.loader != null) {
				if(this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(this.expander != null) {
			if(this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		// Cancel requests are handled here so that they take effect while a job is still running
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;								// Checked after loading or expanding
				if(this.loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;	// Tell the loader to cancel, if it's loading
				}
				if(this.expander != null) {
					expander.cancel();								// Tell the expander to cancel, if it's expanding
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// 24 * 60 * 60 * 1000 = 86,400,000 ms. A negative or zero value disables the check
	    		// in loadPlaylist().
	    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);		// By default a saved playlist older than one day is stale
	    		if(filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		// Report a cancellation if the service, the loader or the expander was cancelled
	    		final Playlist playlist = loadPlaylist(filename, maxAge);
	    		// The flags are checked before the result, so a cancelled load reports
	    		// CANCELLED_LOADING even if a playlist was built.
	    		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		// Finished loading
	    		if(playlist != null) {
	    			if(playlist != null) {
	    				final Intent out = new Intent();
	    				out.setAction(ACTION_PLAYLIST_LOADED);
	    				out.addCategory(Intent.CATEGORY_DEFAULT);
	    				setCurrentPlaylist(playlist);
	    				out.putExtra(EXTRA_FILENAME, filename);
	    				out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(out);
	    			}
	    		} else {
	    			final Intent out = new Intent();
	    			out.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    			out.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	    			out.putExtra(EXTRA_STATUS, status.name());
	    			out.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(out);
	    		}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist orig = getCurrentPlaylist();
				if(orig == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
				}
				final String playlistId = orig.id;
	    		// The resource ids default to 0, and getStringArray(0) throws
	    		// Resources.NotFoundException, so all four must be supplied.
	    		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename passes this test. If the flag is set, savePlaylist() then
	    		// rejects it with ERROR_SAVING.
	    		final boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    		
	    		
	    		// Expand the playlist unless the service has already been cancelled
	    		final Playlist playlist;
	    		if(cancelled) {
	    			playlist = null;
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, orig.id);
	    			return;
	    		} else {
	    			if(orig != null) {
	    	    		final Resources res = this.getResources();
	    	    		if(res != null) {
	    		    		expander = new PlaylistExpander(orig.id, orig.name);
	    		    		if(expander != null) {
	    		    			String[] files = res.getStringArray(filesId);
	    			    		String[] titles = res.getStringArray(titlesId);
	    			    		String[] descs = res.getStringArray(descsId);
	    			    		String[] trackTypes = res.getStringArray(trackTypesId);
	    			    		// Carries the original's playback state into the expander.
	    			    		expander.selectedIndex = orig.selectedIndex;
	    			    		expander.shuffleMode = orig.shuffleMode;
	    			    		expander.playbackPosition = orig.playbackPosition;
	    			    		expander.repeatMode = orig.repeatMode;
	    			    		playlist = expander.expand(files, titles, descs, trackTypes).build();
	    		    		} else {
	    		    			playlist = null;
	    		    		}
	    	    		} else {
	    	    			playlist = null;
	    	    		}
	    			} else {
	    				playlist = null;
	    			}
	    		}
	    		// This runs before the null check, so a cancel during expansion wins over a
	    		// returned playlist.
	    		if(cancelled || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	    			return;
	    		}
	    		if(playlist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService gets the original, while getCurrentPlaylist() still returns it.
	    			// The current playlist is replaced below.
	    			AudioService.onPlaylistExpanded(orig);
	    			if(playlist != null) {
	    				final Intent out = new Intent();
	    				out.setAction(ACTION_PLAYLIST_EXPANDED);
	    				out.addCategory(Intent.CATEGORY_DEFAULT);
	    				setCurrentPlaylist(playlist);
	    				out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(out);
	    			}
	    			if(save) {
	    				// savePlaylist() sets SAVING and then SAVED or ERROR_SAVING, so the final
	    				// status is no longer EXPANDED.
	    				savePlaylist(playlist, filename);
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
			}
			else if(ACTION_SAVE.equals(action)) {
    			// savePlaylist() may overwrite this at once with ERROR_SAVING if the playlist or
    			// filename is missing.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand() does the cancelling
			}
		}
	}
	
	/* Loads a previously saved playlist file and updates the status; returns null if the playlist is stale or could not be loaded */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if(this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!(loader.isCancelled() || loader.hasFailed())) {
					// now is taken before reading, and the timestamp comes from the saved file. With
					// maxAge 86,400,000, a file saved 90,000,000 ms earlier is STALE. A negative
					// duration (timestamp in the future) is also STALE unless maxAge <= 0.
					final long duration = (now - loader.timestamp);
					if(maxAge <= 0 || (duration >= 0 && duration <= maxAge)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/* Writes the playlist to the given file and updates the status; errors are reported with an error broadcast */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the reading loader, so a cancel during the write reaches this writer.
		// onDestroy() leaves it alone while the status is SAVING.
		this.loader = new PlaylistLoader(playlist);
		if(this.loader != null) {
			try {
				this.loader.save(this, filename);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			final Intent out = new Intent();
			out.setAction(ACTION_PLAYLIST_SAVED);
			out.addCategory(Intent.CATEGORY_DEFAULT);
			out.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(out);
		}
	}

	/* Sets our status and stores it in the shared preferences, so that clients can read it even when this service is not running. */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/* Broadcasts an ACTION_ERROR Intent with the current status and, if given, the filename and playlist id. */
	private void broadcastError(String filename, String playlistId) {
		final Intent out = new Intent();
		out.setAction(ACTION_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the status field, so callers set the status before broadcasting.
		out.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			out.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(out);
	}
}
