/*
 * Runs playlist jobs for the app on a single background worker thread, one intent at a time: LOAD
 * reads a playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes a playlist to a file. The playlist in use is kept in a static field that LOAD and EXPAND
 * replace and SAVE writes out. Each step stores a PlaylistStatus name in a private preferences
 * file, which other components can poll through readStatus and the is... helpers. Results reach
 * listeners as local broadcasts. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander while the worker is busy.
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

public class Audio596793_PlaylistManager extends IntentService {
	
    /**
     * The action prefix ends in '.', which is stripped when it is used as the preferences file
     * name, giving "com.lorrerel.joker.Audio596793.PlaylistManager".
     */
    public static String getActionPrefix() { return "com.lorrerel.joker.Audio596793.PlaylistManager."; }

	/**
	 * Obtained in onCreate, which runs before any intent is delivered, so every broadcast below
	 * finds it set.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * These three fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread; volatile makes each write visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * The in-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read their STATUS extra from it.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, and the next job starts a new instance.
     */
    private static Playlist currentPlaylist;
    
	public Audio596793_PlaylistManager() {
		// The string passed to super names the worker thread.
		super("Audio596793_PlaylistManager");
		
		// Only the field is set here; the preferences file keeps whatever status an earlier
		// instance wrote until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        Audio596793_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null,
			context,
			Audio596793_PlaylistManager.class);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAge > 0; without this extra, onHandleIntent would default to one day.
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	
		return intent;
	}

    /**
     * Returns null on cancel, failure, stale data or a missing file, and the status field then
     * records which of these happened; the caller tells them apart by reading that status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        // Stored in the field before reading so that CANCEL or onDestroy can mark this loader
        // cancelled while load() is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, fileName);

            // Loading may have been cancelled or have failed (ERROR_LOADING); if so, just return.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // Check the age of the data
            long dataAgeInMilliseconds = loadStartTime - loader.timestamp;
            if (maxAge > 0 && (dataAgeInMilliseconds < 0 || dataAgeInMilliseconds > maxAge)) {
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }
            
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service is told before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnf) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
	}

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null or empty name, or no playlist, ends in ERROR_SAVING and an error broadcast that
        // carries no playlist id.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a CANCEL that arrives during the save marks this saving
        // loader, not an earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            // Send a broadcast that the file save has completed
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
            broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
        }
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {

    	PlaylistStatus status;
    	
		// The file name is the action prefix without its last character; it must match the name
		// setStatus uses. A stored string that is not a PlaylistStatus constant makes valueOf
		// throw.
		SharedPreferences preferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		else
			status = PlaylistStatus.UNKNOWN;
		
		return status;
	}
	
    private void setStatus(PlaylistStatus status) {

    	// The field is set first so a broadcastError call made right after this reports the new
    	// status.
    	this.status = status;
    	
    	SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		// commit writes synchronously, so a readStatus from another component sees the new
	    		// value once setStatus returns.
	    		editor.commit();
			}
		}
	}
	
    /**
     * Uses the status field for its STATUS extra, so callers set the status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
    	
		// Send a broadcast that an error occurred
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
		broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
    }

	static boolean isExpanding(ContextWrapper wrapper) {
		
		return (Audio596793_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = Audio596793_PlaylistManager.readStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = Audio596793_PlaylistManager.readStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {

        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

		// While a save is in progress the loader is left alone, so destroying the service does not
		// cancel the write.
		if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
	    	String action = intent.getAction();
	        
	        // Handled here because onStartCommand runs at once on the main thread, while
	        // onHandleIntent would queue the CANCEL behind the job it is meant to stop.
	        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        	
	            cancelled = true;
	            
	            if (loader != null)
	                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	
	    		stopSelf();
	        }
    	}
    	
    	// Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if (fileName != null && !"".equals(fileName)) {
            	
	                Playlist playlist = loadPlaylist(fileName, maxAge);
	                
	                // Checked before the playlist result because loadPlaylist returns null for a
	                // cancel too; this order reports CANCELLED_LOADING instead of
	                // PLAYLIST_NOT_LOADED.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	                }
	                else if (playlist != null) {
	                	if (playlist != null) {
	                		// Send a broadcast that a playlist was loaded
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
	                		// The current playlist changes only when a load succeeds, and before
	                		// the broadcast goes out, so receivers that read it get the new one.
	                		currentPlaylist = playlist;
	                		broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", fileName);
	                		broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                		localBroadcastManager.sendBroadcast(broadcast);
	                	}
	                }
	                else { // No playlist was loaded -- broadcast that status
		            	Intent broadcast = new Intent();
		            	
		            	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
	        			// This carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
	        			// ERROR_LOADING.
	        			broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS", status.name());
		            	broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", fileName);
			    		localBroadcastManager.sendBroadcast(broadcast);
	                }
                }
                else {
        			// Reached for a null or empty file name.
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the playlist being expanded does not change if
                // setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        			Playlist expandedPlaylist = null;
	            
		            String playlistID = playlist.id;
	                
	                // File resources
		            int filesResID = intent.getIntExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResID = intent.getIntExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResID = intent.getIntExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResID = intent.getIntExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            boolean saveAfterExpanding = false;
		            String fileName = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME");
		            // Saving needs the flag set and a non-empty name; a null name passes this
		            // test, but savePlaylist then reports ERROR_SAVING.
		            if (!"".equals(fileName) && intent.getBooleanExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
		            	saveAfterExpanding = true;
	    	        
		            if (cancelled) {

	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
		            }
		        	else if (playlist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
		                	// Expand the playlist from resource items
	    	            	expander =  new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    	            	if (expander != null) {
		    	            	String[] files = resources.getStringArray(filesResID);
		    	            	String[] titles = resources.getStringArray(titlesResID);
		    	            	String[] descriptions = resources.getStringArray(descriptionsResID);
		    	    	        String[] trackTypes = resources.getStringArray(trackTypesResID);
		    	                // Copying these values lets the expanded playlist keep the
		    	                // selected track, shuffle mode, playback position and repeat mode.
		    	                expander.selectedIndex = playlist.selectedIndex;
		    	                expander.shuffleMode = playlist.shuffleMode;
		    	                expander.playbackPosition = playlist.playbackPosition;
		    	                expander.repeatMode = playlist.repeatMode;
		    	                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    	            	}
		            	}
		        	}

		            // Checked after expansion, so a cancel that arrives while expand runs wins
		            // over its result.
		            if (cancelled || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistID);
		            }
		        	else if (expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		            	AudioService.onPlaylistExpanded(playlist);

		            	if (expandedPlaylist != null) {
		                	// Send a broadcast that a playlist expanded
		                	Intent broadcast = new Intent();
		                	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);        
		            		// Set before the broadcast, so a receiver that calls
		            		// getCurrentPlaylist sees the expanded playlist.
		            		currentPlaylist = expandedPlaylist;
		                	broadcast.putExtra("com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                	localBroadcastManager.sendBroadcast(broadcast);
		                }
		            	
		            	// The save runs after the EXPANDED broadcast and sends its own
		            	// PLAYLIST_SAVED or ERROR broadcast.
		            	if (saveAfterExpanding)
		            		savePlaylist(expandedPlaylist, fileName);
		        	}
		        	else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistID);
		        	}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever is current, whether set by setCurrentPlaylist or by an
                // earlier LOAD or EXPAND; if there is none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
	            String fileName = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME");
            	
                savePlaylist(playlist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
}
