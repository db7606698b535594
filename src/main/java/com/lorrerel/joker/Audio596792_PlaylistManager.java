/*
 * Runs playlist jobs (load from a file, expand from resource string arrays, save to a file) one at
 * a time on the IntentService worker thread. Each job writes its progress as a PlaylistStatus into
 * private SharedPreferences, and results go out as local broadcasts. The static readStatus helpers
 * let other code poll that status. Results are kept in the static currentPlaylist: an expand or
 * save reads it, so a load or setCurrentPlaylist must come first. A cancel intent is caught in
 * onStartCommand on the main thread, which sets volatile flags that the running job checks once it
 * finishes.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audio596792_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for every action and broadcast name below, so receivers must match these exact
	 * strings.
	 */
	public static String getActionPrefix() {
		return "com.lorrerel.joker.Audio596792.PlaylistManager.";
	}
	
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String PREFS_KEY = "com.lorrerel.joker.Audio596792.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is small enough that the int arithmetic does not
     * overflow before widening to long.
     */
    private static final long ONE_DAY_IN_MS = 1000 * 60 * 60 * 24;
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MS = ONE_DAY_IN_MS;

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and the static accessors can
     * reach it without a service reference.
     */
    private static Playlist currentPlaylist;
    

    /**
     * Creates an intent that loads the playlist stored in the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; passing maxAge 0 disables the staleness check in
        // loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audio596792_PlaylistManager() {
        super("Audio596792_PlaylistManager");
    }

    /**
     * Returns null when the read is cancelled or failed, the file is missing, an IOException
     * occurs, or the playlist is stale. A failure sets ERROR_LOADING; a cancel leaves the status
     * at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try {
    			// The time is taken before the load starts, so the time spent reading the file is
    			// not counted in the playlist's age.
    			long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled())
    			{
    				// nothing to return
    			} else if (loader.hasFailed())
    			{
    				// nothing to return
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			} else
    			{
    				long age = currentTime - loader.timestamp;
    				// A maxAge of 0 or less accepts any age. For example, with maxAge 86,400,000
    				// and a timestamp 90,000,000 ms old, the result is STALE. A negative age,
    				// meaning a timestamp in the future, is also treated as STALE.
    				if (maxAge > 0 && (age < 0 || age > maxAge))
    				{
    					// Don't use the result if it is too old
    					setStatus(PlaylistStatus.STALE);
    				} else
    				{
    					result = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// The audio service is told about the fresh playlist before onHandleIntent
    					// publishes it as currentPlaylist and broadcasts it.
    					AudioService.onPlaylistLoaded(result);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

		return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// The stored string must be a PlaylistStatus constant name, since valueOf throws on
    		// anything else.
    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio596792_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
    {
		// A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING with
		// an error broadcast. No file is written in that case.
		if (playlist != null && filename != null && !"".equals(filename))
		{
	    	setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist to save; onDestroy relies on the
			// SAVING status to leave this loader's state untouched.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null)
			{
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}    		
			}
		} else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
	/**
	 * The field update and the persisted value both happen here, so broadcasts built from the
	 * status field match what readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Get preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor;
    	if (prefs != null && (editor = prefs.edit()) != null)
    	{
    		editor.putString(PREF_STATUS, status.name());
    		// commit writes synchronously, so the new status is visible to readStatus as soon as
    		// this returns.
    		editor.commit();
    	}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError
		// for the broadcast to carry the right reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component with a context, without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the save job, and cancelling it here could leave the file
		// half written.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
	    	{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
		super.onDestroy();
	}

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MS);
                if (filename != null && !"".equals(filename))
                {
	                Playlist result = loadPlaylist(filename, maxAge);
	                // Cancellation is checked before the result, so a cancel wins even when a
	                // playlist was loaded. A null result without a cancel means NOT_FOUND, STALE
	                // or ERROR_LOADING, and that status is forwarded in EXTRA_STATUS.
	                if (cancelled
	                		|| (loader != null && loader.isCancelled())
	                		|| (expander != null && expander.isCancelled()))
	                {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (result != null)
	        		{
	                	if (result != null)
	                	{
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// currentPlaylist is set before the broadcast, so receivers calling
	                		// getCurrentPlaylist see the new playlist.
	                		currentPlaylist = result;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcaster.sendBroadcast(broadcast);
	                	}
	            	} else
	        		{
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	                	broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(broadcast);
	            	}
                } else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			Playlist result = null;
    			Playlist current = currentPlaylist;
    			if (current != null)
    			{
	    			String currentId = current.id;
	                // A missing resource-id extra yields 0, so callers must supply all four ids.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Only an empty filename disables saving here; a null filename still allows
	                // it, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		if (cancelled)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, current.id);
	        			return;
	        		} else if (current != null)
	        		{
	    				final Resources res = getResources();
	    				if (res != null)
	    				{
	    					// need to generate a new Playlist
	    			    	expander = new Playlist.PlaylistExpander(current.id, current.name);
	    			    	
	    			    	if (expander != null)
	    			    	{
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
								    	
		    					// The selection, shuffle, playback position and repeat mode are
		    					// copied, so the expanded playlist keeps the listener's place.
		    					expander.selectedIndex = current.selectedIndex;
		    			    	expander.shuffleMode = current.shuffleMode;
		    			    	expander.playbackPosition = current.playbackPosition;
		    			    	expander.repeatMode = current.repeatMode;
		    			    	result = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	        		}
	        		// A cancel that arrived during expansion is detected here, after the work is
	        		// done, and any result is discarded.
	        		if (cancelled || (expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentId);
	    			} else if (result != null)
	        		{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// This receives the playlist as it was before expansion, because
	    				// currentPlaylist is replaced only further down.
	    				AudioService.onPlaylistExpanded(current);
	    				// notify the UI that the new playlist is ready
	                	if (result != null)
	                	{
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = result;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcaster.sendBroadcast(broadcast);
	                	}
	                	if (saveAfterExpanding)
	                	{
	                		// Saving runs after the expanded broadcast, so a save error is
	                		// reported separately and does not hide the expansion.
	                		savePlaylist(result, filename);
	                	}
	            	} else
	        		{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentId);
	            	}
    			} else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
        		// reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onStartCommand runs on the main thread as soon as the intent arrives, whereas
            	// onHandleIntent would only see it after the running job. The flags set here are
            	// therefore visible to the job that is currently in progress.
            	cancelled = true;
            	if (loader != null)
            	{
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	// stopSelf leads to onDestroy, which cancels the loader and expander again if they
            	// are still pending or running.
            	stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
