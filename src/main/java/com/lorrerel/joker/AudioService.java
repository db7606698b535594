/*
 * Owns one MediaPlayer at a time and drives it from start commands (play, pause, stop, previous,
 * next) and from the player's own callbacks, all on the main thread. Each state change is copied
 * into the playlist and sent as a local broadcast. A static instance lets PlaylistManager worker
 * threads reach the service; they post to a main-thread handler, so pendingOwner and pendingIndex
 * are only touched on one thread. A data source is chosen in this order: downloaded cache file,
 * bundled asset, then the item's uri as a stream.
 */
package com.lorrerel.joker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, and reports what it does through local
 * broadcasts. Runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.lorrerel.joker.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** the cache the screens select in AudioCacheService */
    private static final String CACHE_ID = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /** the running service, for the PlaylistManagers' hooks */
    private static AudioService instance;

    /**
     * Bound to the main looper, so posted work runs on the same thread that handles start commands
     * and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoStart;

    /** the index played when a handed list starts by itself */
    int startIndex;

    /** owner class of the list a cache-and-play request waits for, and the track to play */
    private String pendingOwner;
    /**
     * Only has meaning while pendingOwner is not null; it stays -1 until a request sets it.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is created once here, before any startForeground call, because from Android
        // O on a notification needs an existing channel. AudioCacheSaver posts on the same channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String owner = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: the service holds a list from owner A, and a request for owner B comes with
            // a load intent. The index is remembered, and onPlaylistLoaded plays it once B's list
            // arrives. A request without a load intent plays from the list already held.
            if (owner != null && loadIntent != null && (playlist == null || !owner.equals(playlist.ownerClass))) {
                // the track belongs to a list the service does not hold: reload it, then play
                pendingOwner = owner;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait. pendingIndex keeps its old value, but
                    // nothing reads it while pendingOwner is null.
                    pendingOwner = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                // A negative index is clamped to 0.
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            // The list moves its own current index first, and play then starts whichever index the
            // list chose.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * A PlaylistManager has loaded a list; a cache-and-play request waiting for it plays now.
     * Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local. The pending check itself runs later, on the main
        // thread, where it cannot race with start commands.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list the request is waiting for counts; other lists that finish
                    // loading are ignored. If auto start is on, setPlaylist may first start
                    // startIndex, and playing the pending index then replaces that track.
                    if (service.pendingOwner != null && service.pendingOwner.equals(loaded.ownerClass)) {
                        service.pendingOwner = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A PlaylistManager is replacing a list by its expansion: a track index waiting for that list
     * no longer applies. Called on the manager's worker thread.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the wait is cleared, not playback, because the index was chosen against
                    // the list as it was before expansion.
                    if (service.pendingOwner != null && service.pendingOwner.equals(original.ownerClass)) {
                        service.pendingOwner = null;
                    }
                }
            });
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list; it starts playing only if auto start is on.
     */
    void setPlaylist(Playlist playlist) {
        // With auto start off, the list is only stored, and the next play command uses it.
        this.playlist = playlist;
        if (autoStart) {
            play(startIndex);
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * @return the position in the track, ms, or -1 without a track
     */
    int getPosition() {
        // player is never null while the state is Playing or Paused, because stop and fail reset
        // the state whenever they release the player.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the track, ms, or -1 if unknown
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * @return true while the service is idle, so it takes a requested track
     */
    boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true if the current track plays from the network rather than the cache or assets
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks only when there is a track. The POSITION_CHANGED broadcast carries the requested ms,
     * not a position read back from the player.
     */
    void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = broadcast(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts the track at the index of the list: from the cache if it is there, bundled tracks from
     * the assets, anything else from its uri.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index with no item returns before release, so the current player and state stay
        // untouched.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so any late callbacks from it
        // fail the mp == player checks.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = cachedPath(item);
            // streaming is true only for tracks read from a uri, not for a cached file or an
            // asset.
            streaming = cached == null && !item.isAsset();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once and onPrepared starts playback later, which is why the
            // state set below is Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source stops playback through fail, so no TRACK_CHANGED
            // broadcast and no notification are sent.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent text = broadcast(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title);
        broadcastManager.sendBroadcast(text);
        // Foreground is started again for every new track. The content intent is null when the
        // list has no owner class.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(item.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(ownerIntent())
                .setOngoing(true)
                .build());
    }

    /**
     * @return the path of the track's downloaded file, or null if it is not in the cache
     */
    private static String cachedPath(AudioItem item) {
        // Only the cache registered as audio_cache.dat is checked, and only while it is
        // registered. The file must also exist, so an entry whose file was deleted is streamed
        // from its uri instead.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_ID);
        if (map != null && item.uri != null && map.isCached(item.uri)) {
            String path = map.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * @return opens the owner screen of the list, or null if the owner is unknown
     */
    private PendingIntent ownerIntent() {
        if (playlist == null || playlist.ownerClass == null) {
            return null;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every track's notification shares one
        // PendingIntent, whose extras are replaced each time.
        Intent intent = new Intent().setClassName(this, playlist.ownerClass)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void resume() {
        // Only reached from the Paused state, so player is set.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The notification stays on screen, but the service leaves the foreground state while
            // paused.
            stopForeground(false);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // streaming is reset together with the player, so isStreaming is false whenever no track
        // is loaded.
        streaming = false;
    }

    /**
     * The track could not be played: stop and report it.
     */
    private void fail() {
        // The title is read before stopping. currentItem is not cleared, so the error names the
        // track that failed.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = broadcast(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so anything holding the list sees the same
            // state as the service.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored by comparing against the current one.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The track ended: ONE_TRACK plays it again, ALL_TRACKS goes on from the first track after the
     * last, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Example with three tracks at index 2: ONE_TRACK replays index 2. Index 3 is not valid,
        // so ALL_TRACKS plays index 0 and OFF stops.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (playlist.isValidIndex(index + 1)) {
            play(index + 1);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
