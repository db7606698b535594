/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and in shared preferences, so the static helpers can answer from other components without
 * binding to the service. The last playlist that was loaded or expanded sits in a static field;
 * expand and save read it, and clients can get or replace it through the static accessors. A
 * cancel request is handled on the main thread in onStartCommand: it sets flags on the live loader
 * and expander, and the worker checks those flags after each long step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio596798_PlaylistManager extends IntentService {

    public Audio596798_PlaylistManager() {
        super(Audio596798_PlaylistManager.class.getSimpleName());
    }

    /**
     * The same prefix names the actions, the broadcasts and the shared-preferences file, so
     * changing it also moves where the status is stored.
     */
    static public String getActionPrefix() {
        return "com.lorrerel.joker.Audio596798.PlaylistManager.";
    }

    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /**
     * Only this broadcast action is public, so outside code can register for a finished load by
     * name.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own prefix, separate from the action prefix, so they do not change with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";

    /**
     * This is the prefix without its trailing dot:
     * "com.lorrerel.joker.Audio596798.PlaylistManager".
     */
    static private final String PREFS_FILE_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
    /**
     * The stored value is an enum constant's name, and readStatus parses it with valueOf, so
     * renaming a PlaylistStatus constant makes an older stored value throw
     * IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * flag them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and it never resets it to false, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last persisted status; broadcasts send its name so receivers learn which step
     * failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Stores the new loader in the service's field before loading so that a cancel arriving
     * mid-load can reach it. Returns a playlist only when the load succeeds and is not too old;
     * otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves the status at LOADING.
     */
    static private Playlist loadPlaylist(Audio596798_PlaylistManager playlistManager, String fileName, long maxAgeMilliseconds) {

        Playlist newPlaylist = null;
        playlistManager.loader = new Playlist.PlaylistLoader();
        if (playlistManager.loader != null) {
            boolean expired = false;
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistManager.loader.load(playlistManager, fileName);
                if (!playlistManager.loader.isCancelled() && !playlistManager.loader.hasFailed()) {
                    long age = now - playlistManager.loader.timestamp;
                    // A maxAgeMilliseconds of 0 or less turns the check off. For example, with the
                    // one-day default of 86400000 and a timestamp two days old, age is 172800000,
                    // which is more than the maximum, so the result is STALE. A timestamp in the
                    // future gives a negative age and also counts as expired.
                    expired = ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds));
                    if (expired) {
                        playlistManager.setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistManager.loader.getPlaylist(playlistManager);
                        playlistManager.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent makes
                        // it current or broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistManager.loader.hasFailed()) {
                    playlistManager.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlistManager.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlistManager.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored value stays until the next
     * setStatus, so it can describe a task that is no longer running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // -------------------------------------------------------------------------------------------
    // Methods available to clients

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever its age. If the service is already performing a task this action will be queued.
     *   @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit maximum age of 0 turns the age check off. An intent without this extra gets
        // the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio596798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // -------------------------------------------------------------------------------------------
    // Client utility methods

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets clients choose which playlist a later expand or save request acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left alone
        if (status != PlaylistStatus.SAVING) {
            // Saving reuses the loader field (see savePlaylist), so during a save this guard keeps
            // the save's loader from being cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Kicks off the appropriate operation on this service for the given intent:
     * "Load Playlist", "Expand Playlist" or "Save Playlist",
     * in response to the "action" field in the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file name is checked, so clients polling the status
                // see that the request has started.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(this, fileName, maxAgeMilliseconds);

                // This check runs after loading, so a cancel that arrives while the load is in
                // progress drops the result here, even if the load succeeded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // broadcast that playlist has been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works from a local copy, so a setCurrentPlaylist call made during expansion does
                // not change which playlist is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;

                Playlist newPlaylist = null;

                // The intent has to carry all four resource ids. A missing id reads as 0, and
                // Resources.getStringArray rejects 0 with Resources.NotFoundException, which
                // escapes onHandleIntent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // check for save after expansion
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so with the save flag set,
                // savePlaylist is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // do the expansion
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);

                            // start from the playback state of the playlist being expanded
                            expander.selectedIndex = playlistToExpand.selectedIndex;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.playbackPosition = playlistToExpand.playbackPosition;
                            expander.repeatMode = playlistToExpand.repeatMode;

                            // The four arrays are read from resources and handed to the expander
                            // together; build() produces the playlist that replaces the current
                            // one.
                            newPlaylist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }

                // Checked again after expansion, because a cancel may arrive while expand runs; a
                // result built after a cancel is thrown away.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion, not
                    // newPlaylist.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (newPlaylist != null) {
                        // broadcast that playlist has been expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the playlist is made current before the broadcast is
                        // sent.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so after an expand that also saves, the stored status is
                        // the save result and not EXPANDED.
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist finds null and ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // no current use since onStartCommand takes care of this
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once and
     * does not wait behind queued tasks. The cancel intent is still passed to super and queued,
     * where onHandleIntent does nothing with it. stopSelf asks the system to stop the service,
     * which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty file name skips the save and falls through to the
        // error report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, which is why onDestroy checks for SAVING before it
            // cancels the loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                // Only IOException is caught. On success the method returns right after the SAVED
                // broadcast, so the error path below runs only on a failure or a rejected input.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // fall-through and respond below with error...
                e.printStackTrace();
            }
        }

        // for any kind of error saving a playlist file
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first so that the status a caller broadcasts next matches. commit writes
     * synchronously on the worker thread, so readStatus in another component sees the value once
     * this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // persisted so that readStatus can report it to other components
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers set the failure status before calling this, so EXTRA_STATUS tells receivers what
     * failed. The file-name and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
