/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, an inline expand step or savePlaylist. Each step records its progress through
 * setStatus, which keeps the status both in a field and in a private SharedPreferences file, so
 * the static readStatus helpers can query it from other components. A loaded or expanded playlist
 * is kept in a static field that getCurrentPlaylist returns. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a volatile flag and the loader or expander state
 * that the worker checks once a job ends.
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

public class Audio596789_PlaylistManager extends IntentService {
    /**
     * Shared by the action and broadcast names below; getActionPrefix hands it out so other code
     * can build matching names. The extra keys use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.lorrerel.joker.Audio596789.PlaylistManager.";

    // ACTIONS
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // BROADCASTS
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // SHARED PREFERENCE KEYS
    private static final String PREF_STATUS = "STATUS";

    /**
     * Carries the playlist file for load and save requests, and the save target for an expand
     * request. It also appears on saved, loaded, not-loaded and some error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Saving after an expand happens only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Error and not-loaded broadcasts put the status enum name here, so receivers can turn it back
     * with valueOf.
     */
    private static final String EXTRA_STATUS = "com.lorrerel.joker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.joker.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate, so it is ready before any intent is handled. Broadcasts reach only
     * receivers registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Current state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and other components can read it without
     * binding. It is replaced on a successful load, on a successful expand, and through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes the latest loader visible to a cancel. savePlaylist also puts its loader
     * here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand. It is read on the worker thread both before
     * and after a job.
     */
    private volatile boolean cancelled;

    public Audio596789_PlaylistManager() {
        super("Audio596789_PlaylistManager");
    }

    /**
     * Builds a load request whose max age is 0. The one-day default in onHandleIntent applies only
     * when the extra is absent, so loads started through this method never end STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age that is not positive skips the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a stale, missing or unreadable file, setting the matching status; a read
     * that fails without throwing is ERROR_LOADING. It also returns null if the loader ends
     * cancelled; in that case the status is left unchanged and the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Every load starts with a fresh loader in the shared field, so a cancel that arrives
        // during the load reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The start time is taken before the read, so the time the load takes does not
                // count toward the age.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: max age 86400000, start 1000000000, timestamp 900000000 gives age
                    // 100000000, which is over the limit, so the result is STALE. A timestamp
                    // later than start gives a negative age, which is also treated as STALE.
                    long age = start - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before the caller publishes it
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status from the same preferences file that setStatus writes, so it works from any
     * component. It returns UNKNOWN when nothing has been stored. Values are stored with name(),
     * so valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.lorrerel.joker.Audio596789.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a loader so that the loader's save writes it to the file. On success
     * it reports SAVED and broadcasts the filename. A null playlist, a null or empty filename, or
     * an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall thru
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes to the field first and then to preferences. commit writes synchronously, so
     * a readStatus right after this returns the new value. broadcastError reads the field, so
     * callers must set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.lorrerel.joker.Audio596789.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status. The filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the instance field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled, which the loader sees through its state.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so other components see activity
            // at once. Every path below then replaces it with a final status.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null. This way it is reported as CANCELLED_LOADING and not as a
                // not-loaded broadcast.
                if (cancelled ||
                        playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the last loaded or expanded playlist. With none present, the
                // else branch at the end reports ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // All four extras must name string-array resources. An absent extra gives 0,
                    // and getStringArray throws Resources.NotFoundException for an id that does
                    // not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before expanding starts skips building the expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Id and name go through the constructor; the playback state is
                                // copied so the expanded playlist resumes where the old one was.
                                playlistExpander.selectedIndex = oldPlaylist.selectedIndex;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.playbackPosition = oldPlaylist.playbackPosition;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                newPlaylist =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    final PlaylistStatus newStatus;
                    // A cancel outranks a built playlist: if the cancel came during expand, the
                    // result is still CANCELLED_EXPANDING. A null result without a cancel is
                    // ERROR_EXPANDING.
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    } else if (newPlaylist != null) {
                        newStatus = PlaylistStatus.EXPANDED;
                    } else {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                    }
                    setStatus(newStatus);

                    if (newStatus != PlaylistStatus.EXPANDED) {
                        broadcastError(null, playlistId);
                    } else {
                        // The audio service gets the old playlist before the static field is
                        // switched to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save uses the new playlist and runs only after the expanded
                            // broadcast, so it adds a SAVED or error broadcast as a second
                            // message.
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    }
                } else {
                    // Expand request arrived before any playlist was loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is stored before savePlaylist runs, which means a missing playlist or
                // filename still moves the status from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be in the middle of a job. It sets
            // the flag, marks any loader cancelled and cancels any expander, and the worker reads
            // these when its job ends. stopSelf then ends the service once queued work is done.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
