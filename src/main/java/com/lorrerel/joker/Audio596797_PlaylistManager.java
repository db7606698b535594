/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and also commits it to private SharedPreferences, so the static readers can
 * query progress from any context without a service instance. The static currentPlaylist links the
 * actions: a successful LOAD sets it, EXPAND needs it and replaces it, and SAVE writes it out. A
 * CANCEL intent is handled in onStartCommand on the main thread, and the worker checks the flags
 * it sets after each load or expansion.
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

public class Audio596797_PlaylistManager
        extends IntentService
{
// Intent Actions
    public static final String ACTION_PREFIX = getActionPrefix() + "action.";
    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

// Intent Extras
    public static final String EXTRA_PREFIX = "com.lorrerel.joker.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
// Object state fields   
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker after each long step; a new
     * service instance starts with it false.
     */
    private volatile boolean cancelled;
    
// Objects that do the actual work
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
// Other data.
    private static Playlist currentPlaylist;
    
    public Audio596797_PlaylistManager() {
    	super("Audio596797_PlaylistManager");
    }
    
    public static String getActionPrefix() {
		return "com.lorrerel.joker.Audio596797.PlaylistManager.";
	}
    
    /**
     * The current status name goes into every error broadcast, so one receiver can tell a failed
     * load, save or expansion from a cancelled one; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio596797_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio596797_PlaylistManager.EXTRA_STATUS, status.name());
        
        if (filename != null)
        	broadcastIntent.putExtra(Audio596797_PlaylistManager.EXTRA_FILENAME, filename);

        if (playlistId != null)
        	broadcastIntent.putExtra(Audio596797_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Uses commit() rather than apply(), so the new status is written to disk before the worker
     * starts the next step and readStatus sees it at once.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorrerel.joker.Audio596797.PlaylistManager", MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	
        	if (editor != null)
        	{
                editor.putString("STATUS", status.name());
                editor.commit();
        	}
        }
    }

    /**
     * Returns UNKNOWN when the key is absent; setStatus only stores enum names, so valueOf matches
     * a constant for any value this class wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorrerel.joker.Audio596797.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (sharedPreferences != null)
    	{
        	if (sharedPreferences.contains("STATUS"))
        		status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
   	
    	return status;
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Set before any intent is handled, since every broadcast path in onHandleIntent and
    	// savePlaylist uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as each start arrives, before the intent is queued, so a cancel
        // reaches the load or expansion that is already running instead of waiting behind it.
        if ((intent != null) && Audio596797_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            {
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	
            	if (expander != null)
                	expander.cancel();
            }

            // Without a start id this stops the service whatever other starts are pending, and
            // onDestroy then cancels the workers again.
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
         if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours, 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
                // passes 0 instead, which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                Playlist playlist = null;
                
                if ((filename != null) && !"".equals(filename))
                {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Checked before the null test, because a cancelled read returns null without
                // setting a status; without this check it would be reported as PLAYLIST_NOT_LOADED
                // with status LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) // If cancelled.
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist != null) // Successfully loaded playlist
                {
                	// Broadcast the fact that the playlist has been successfully loaded.
                	if (playlist != null)
                	{
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// Assigned before the broadcast is sent, so a receiver that calls
                		// getCurrentPlaylist gets the new playlist.
                		currentPlaylist = playlist;                		
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else { // Playlist didn't load, for one reason or another. Broadcast the fact that the playlist hasn't loaded.
                	final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Receivers tell the failure apart by this status: STALE for a read older than
                	// the limit, NOT_FOUND for a missing file, ERROR_LOADING for a failed or
                	// unreadable read.
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                	broadcastManager.sendBroadcast(broadcastIntent);
                }  	
            } else if (ACTION_EXPAND.equals(action)) // Expands the current playlist with tracks from resources.
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A local copy, so a setCurrentPlaylist call during the expansion cannot change
            	// which playlist is extended or which id is reported.
            	final Playlist loadedPlaylist = currentPlaylist;
            	
            	if (loadedPlaylist != null)
            	{
            		final String loadedPlaylistId = loadedPlaylist.id;
            		Playlist expandedPlaylist = null;
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		// An empty name turns saving off, but a null name leaves it on, and
            		// savePlaylist then ends with ERROR_SAVING.
            		if ("".equals(filename))
            			saveAfterExpanding = false;

            		if (cancelled)
            		{
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, loadedPlaylist.id);
                    	return;
            		}
            		else if (loadedPlaylist != null) // Verify we've got a playlist to extend.
            		{
            			final Resources resources = getResources();
            			
            			if (resources != null)
            			{
                			// A new expander is made for each EXPAND, and the field keeps it
                			// reachable by the cancel paths.
                			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                			if (expander != null)
                			{
                    			final String files[] = resources.getStringArray(filesResId);
                    			final String titles[] = resources.getStringArray(titlesResId);
                    			final String descriptions[] = resources.getStringArray(descriptionsResId);
                    			final String trackTypes[] = resources.getStringArray(trackTypesResId);
                    			
                    			// These copies carry selection, shuffle, position and repeat over
                    			// to the expanded playlist, which would otherwise start from the
                    			// expander's own values.
                    			expander.selectedIndex = loadedPlaylist.selectedIndex;
                    			expander.shuffleMode = loadedPlaylist.shuffleMode;
                    			expander.playbackPosition = loadedPlaylist.playbackPosition;
                    			expander.repeatMode = loadedPlaylist.repeatMode;
                    			
                    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
            			}
            		}
            		
            		// Checked again because a cancel may arrive while expand() runs; a cancelled
            		// expansion is reported as CANCELLED_EXPANDING even if a playlist was built.
            		if (cancelled || ((expander != null) && expander.isCancelled()))
            		{
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, loadedPlaylistId);
                    	return;            			            			
            		}
            		
            		if (expandedPlaylist != null)
            		{
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService gets the playlist as it was before expansion, since
            			// currentPlaylist is replaced only below.
            			AudioService.onPlaylistExpanded(loadedPlaylist);
            			
                    	// Announce the playlist has been expanded
                    	if (expandedPlaylist != null)
                    	{
                    		final Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    		currentPlaylist = expandedPlaylist;                		
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    	
                    	// The save runs on the same worker thread, so the status moves EXPANDED,
                    	// then SAVING, then SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding)
                    		savePlaylist(expandedPlaylist, filename);
            		} else { // Error expanding playlist.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, loadedPlaylistId);
            		}
            	} else { // No playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// No current playlist exists, so the error carries neither a filename nor an
            		// id.
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) // Saves the current playlist to the given filename.
            {
            	// With a null currentPlaylist or a null or empty filename, savePlaylist moves the
            	// status straight on to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
             	// Cancelling is handled in onStartCommand().
            }
        }   	
    }

    /**
     * Returns null when the read is cancelled, fails or is stale, when the file is missing, or on
     * an I/O error. The status is set for each case except a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Shadows the field and is used only by the two catch branches; the paths that return
    	// inside the try set the field directly.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();	
    	
        if (loader != null)
        {
        	try
        	{
        		// Taken before the read, so a slow read does not add to the measured age.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) // If cancelled or failed, get out.
					return playlist;

				// For example, with the default limit of 86,400,000 ms, a file stamped 90,000,000
				// ms before now is STALE; a stamp in the future gives a negative age, which is
				// also STALE.
				long age = now - loader.timestamp;
				
				// A limit of zero or less accepts a file of any age.
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

            setStatus(status);
        }
        
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. The loader is replaced by a
     * writing PlaylistLoader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	PlaylistStatus status = PlaylistStatus.SAVING;
    	boolean error = false;

    	if ((playlist != null) && (filename != null) && !"".equals(filename)) 
    	{
            setStatus(status);
            // Replaces any finished load, so the cancel paths now reach this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
        		try
        		{
        			loader.save(this, filename);
        			
        			// SAVED is stored before the broadcast, so a receiver that calls readStatus
        			// sees the finished save.
        			status = PlaylistStatus.SAVED;
        			setStatus(status);
            		final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
        		} catch (IOException e) {
        			e.printStackTrace();
        			error = true;
        		}
            } else {
            	return;
            }
        } else {
        	error = true;
        }
        
        if (error)
        {
        	status = PlaylistStatus.ERROR_SAVING;
        	setStatus(status);
        	broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Max age 0 makes the load accept the saved file however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio596797_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so any component can call it with its own
     * context while the service runs.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * On the main thread; both workers are cancelled only while pending or running, so a finished
	 * loader or expander is left as it is.
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the writer, and marking it cancelled could stop a
		// save already under way.
		if (status != PlaylistStatus.SAVING) // Don't cancel the loader if a save is in process.
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        	expander.cancel();

		super.onDestroy();
	}
}
