/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can read progress
 * from any context without binding to the service. A successful load or expand replaces the static
 * currentPlaylist, and expand and save then work on it, so they need a prior load or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand, which sets a flag and
 * cancels the active loader or expander, and onHandleIntent checks these after each long step.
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
public class Audio596794_PlaylistManager extends
        IntentService {
    /**
     * Action and broadcast names are built from getActionPrefix during class initialization, while
     * extras use a different fixed prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
    /**
     * Read in loadPlaylist, where a value of zero or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Private, like the expand extras below, so intents for this action can only be built inside
     * this class.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving happens only when this is true and the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Acted on in onStartCommand rather than when the queued intent reaches onHandleIntent.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";
    public static final String ACTION_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Static, so it is shared with the static accessors and outlives any one service instance; set
     * by successful loads and expansions and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it.
     */
    private static final String STATUS = "STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Kept as a field, not a local, so onStartCommand and onDestroy can reach the loader that is
     * in use.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio596794_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio596794_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check, so stored data of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio596794_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when data is stale, missing, unreadable, cancelled or failed. Status is set
     * for stale, missing, unreadable and failed data and stays LOADING when cancelled.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        // Stored before load starts so a cancel from onStartCommand can mark this loader as
        // cancelled.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before load so the time spent loading does not count toward the data's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // For example, now 10,000, timestamp 4,000 and a maximum of 5,000 give an age
                    // of 6,000, which is over the limit, so the result is STALE. A negative age,
                    // meaning a timestamp in the future, is also treated as stale.
                    long dataAge = now - playlistStore.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (dataAge < 0 || dataAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name. The preference file name must match the one used
     * in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.lorrerel.joker.Audio596794.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.lorrerel.joker.Audio596794.PlaylistManager.";
    }

    /**
     * Replaces the playlist that expand and save use, without changing the status or sending a
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader held in the field. onDestroy leaves this loader alone
        // while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call readStatus see the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.lorrerel.joker.Audio596794.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. The blocking write happens on whichever thread calls setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set it first. Filename and id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences rather than the field, so it reports the last persisted status even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // Expansion counts as loading here and also as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isLoadingOrExpanding, this treats expansion as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so sending must happen after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress. Cancelling sets the loader's
        // state directly.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled only when it is pending or running.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = null;
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 1*24*60*60*1000 = 86,400,000 ms. That fits
                // in an int before widening to long.
                final long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000); // default is 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is checked after the load and overrides its result, so a playlist
                // loaded just before a cancel is neither stored nor broadcast.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before currentPlaylist is checked, so even the
                // no-playlist path passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist != null) {
                    final String id = expandablePlaylist.id;
                    // Each ID must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an ID that does not, including the default
                    // 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so savePlaylist later rejects
                    // it with ERROR_SAVING.
                    final boolean saveAfterExpanding = intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                    // Checked before any resources are read, so a cancel that is already pending
                    // skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (expandablePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandablePlaylist.id,
                                    expandablePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Copies selection, shuffle, playback position and repeat mode so
                                // the expanded playlist keeps the same playback state.
                                playlistExpander.selectedIndex = expandablePlaylist.selectedIndex;
                                playlistExpander.shuffleMode = expandablePlaylist.shuffleMode;
                                playlistExpander.playbackPosition = expandablePlaylist.playbackPosition;
                                playlistExpander.repeatMode = expandablePlaylist.repeatMode;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expanding. A cancel during expansion discards the result
                    // and leaves currentPlaylist unchanged.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // EXPANDED is stored before any save. If a save follows, the status then moves
                    // to SAVING and ends as SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandablePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here, later expand and save requests act on the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saves the newly built playlist under the filename from the expand intent.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // isSavingOrExpanding reports true from here until savePlaylist sets its final status.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now. A null playlist or a missing filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before an intent is queued, so a cancel takes
        // effect while the worker is still busy rather than waiting its turn.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation for
                // anything that is still pending or running.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService for queuing;
        // onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
