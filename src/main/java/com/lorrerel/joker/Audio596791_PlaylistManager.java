/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The most recent playlist lives in a static field
 * that is shared with callers and with later requests. EXPAND and SAVE work on that field, so a
 * LOAD or a call to setCurrentPlaylist must come first. Every status change is written to shared
 * preferences, which lets the static helpers answer without starting the service. A CANCEL intent
 * is seen in onStartCommand on the main thread; it raises flags that the worker checks after a
 * load or expansion returns.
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

public class Audio596791_PlaylistManager extends IntentService {
	
	// Static member variables
	
	private static Playlist currentPlaylist = null;
	
	// Member variables
	
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true and never cleared here, so every later load or expansion in this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by updateStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Null until onCreate runs, so no broadcast can be sent before then.
	 */
	private LocalBroadcastManager broadcastManager;

	// Public constructor
	
	public Audio596791_PlaylistManager() {
		super("Audio596791_PlaylistManager");
	}

	/*
	 * Service lifecycle
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs before the intent is queued, so a CANCEL can act while a LOAD or
		// EXPAND is still running on the worker. The super call still queues the CANCEL, and
		// onHandleIntent then ignores it.
		if( intent != null ) {
			String action = intent.getAction();
			if( "com.lorrerel.joker.Audio596791.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if( store != null ) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if( expander != null ) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left running, so destroying the service does not cancel a
		// save that is under way.
		if( status != PlaylistStatus.SAVING ){
			if( store != null && (store.isPending() || store.isRunning()) ) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
		super.onDestroy();
	}
	
	/*
	 * PlaylistManager actions
	 */
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( "com.lorrerel.joker.Audio596791.PlaylistManager.action.LOAD".equals(action) ) {
				updateStatus(PlaylistStatus.LOADING);
				final String localFilename = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME");
				// The default is one day, 86400000 ms, when the extra is absent; createLoadIntent
				// instead sends 0, which accepts a playlist of any age.
				final long maxAge = intent.getLongExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if( localFilename == null || "".equals(localFilename) ) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFilename, null);
				} else {
					final Playlist newList = loadPlaylist(localFilename, maxAge);
					// Cancellation is checked after the load returns, so even a successful load is
					// thrown away if a cancel arrived meanwhile, and FRESH is overwritten with
					// CANCELLED_LOADING.
					if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFilename, null);
					} else if( newList == null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorrerel.joker.Audio596791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.FILENAME", localFilename );
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if( newList != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorrerel.joker.Audio596791.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The list is stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new list.
							currentPlaylist = newList;
							broadcastIntent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.FILENAME", localFilename );
							broadcastIntent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", newList.id );
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if( "com.lorrerel.joker.Audio596791.PlaylistManager.action.EXPAND".equals(action) ) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist list = currentPlaylist;
				if( list == null ) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				} else {
					final String playlistId = list.id;
					// All four array ids must be supplied; a missing one defaults to 0, which
					// getStringArray cannot resolve, and it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String localFilename = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(localFilename) && intent.getBooleanExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist newList = null;
					if( cancelled ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, list.id );
						return;
					} else if( list != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistExpander(list.id,list.name);
							if( expander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the selection, shuffle, position and repeat state so the
								// expanded list resumes where the current one was.
								expander.selectedIndex = list.selectedIndex;
								expander.shuffleMode = list.shuffleMode;
								expander.playbackPosition = list.playbackPosition;
								expander.repeatMode = list.repeatMode;
								newList = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if( cancelled || ( expander != null && expander.isCancelled() ) ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					} else if( newList != null ) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the list that was expanded, before currentPlaylist
						// is replaced with the new one.
						AudioService.onPlaylistExpanded(list);
						if( newList != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorrerel.joker.Audio596791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newList;
							broadcastIntent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", newList.id );
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if( saveAfterExpanding ) {
							savePlaylist(newList, localFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId );
					}
				}
			} else if( "com.lorrerel.joker.Audio596791.PlaylistManager.action.SAVE".equals(action) ) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME"));
			} else if( "com.lorrerel.joker.Audio596791.PlaylistManager.action.CANCEL".equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * Playlist manager features
	 */
	
	private Playlist loadPlaylist( String localFilename, long maxAge ) {
		// Returns a list only when the load succeeds and its age is accepted. If the loader is
		// cancelled, the status stays LOADING and the caller replaces it.
		Playlist list = null;
		store = new Playlist.PlaylistLoader();
		if( store != null ) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the computed age.
				final long now = System.currentTimeMillis();
				store.load(this, localFilename);
				if( !(store.isCancelled() || store.hasFailed()) ) {
					final long age = now - store.timestamp;
					// A maxAge of 0 or less accepts any age. Otherwise a timestamp in the future
					// is rejected, and with max 86400000 a list saved 90000000 ms ago is STALE.
					if( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
						list = store.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for fresh lists; stale ones are dropped.
						AudioService.onPlaylistLoaded(list);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if( store.hasFailed() ) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch( FileNotFoundException fnfe ) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ioe ) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	private void savePlaylist( Playlist list, String localFilename ) {
		// Success returns early. A null list, a null or empty filename, or an IOException all fall
		// through to ERROR_SAVING and an error broadcast.
		if( list != null && localFilename != null && !"".equals(localFilename) ) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing store exposes the saving loader to onDestroy, which leaves it alone
			// because the status is SAVING.
			store = new Playlist.PlaylistLoader(list);
			if( store != null ) {
				try {
					store.save(this, localFilename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.lorrerel.joker.Audio596791.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.FILENAME", localFilename );
					broadcastManager.sendBroadcast(intent);
					return;
				} catch( IOException ioe ) {
					ioe.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(localFilename, null);
	}
	
	// Static package-private utilities to provide quick responses
	// without launching the service.
	
	static Intent createLoadIntent( Context context, String localFilename ) {
		// An explicit intent aimed at this service; the caller still has to start it.
		Intent intent = new Intent("com.lorrerel.joker.Audio596791.PlaylistManager.action.LOAD", null, context,
				Audio596791_PlaylistManager.class);
		intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.FILENAME", localFilename );
		// A maximum age of zero accepts a saved playlist of any age
		intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the status persisted by updateStatus, or UNKNOWN if none was ever written. valueOf
        // throws IllegalArgumentException if the stored string names no constant.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lorrerel.joker.Audio596791.PlaylistManager", MODE_PRIVATE);
        if( prefs != null ) {
        	if( prefs.contains("STATUS") ) {
                result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        	}
        }
        return result;
	}
	
	/**
	 * The field is static, so the list is shared across service instances and callers, and EXPAND
	 * or SAVE can run without a prior LOAD.
	 */
	static void setCurrentPlaylist( Playlist list ) {
		currentPlaylist = list;
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void updateStatus( PlaylistStatus status ) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lorrerel.joker.Audio596791.PlaylistManager", MODE_PRIVATE);
        if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit() writes synchronously, so readStatus on any thread sees the new value
				// once this returns.
				editor.commit();
			}
        }
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers report the last persisted status, which stays in place after the service
	 * stops; a service destroyed mid-load still reads as LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String localFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorrerel.joker.Audio596791.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell the kinds of error apart; the
		// filename and id extras are added only when they are non-null.
		intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.STATUS", this.status.name() );
		if( localFilename != null ) {
			intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.FILENAME", localFilename );
		}
		if( playlistId != null ) {
			intent.putExtra( "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		// The prefix shared by this service's action and broadcast strings, but not by its extra
		// keys.
		return "com.lorrerel.joker.Audio596791.PlaylistManager.";
	}

}
