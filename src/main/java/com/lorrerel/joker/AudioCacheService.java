/*
 * Keeps the audio cache map for one current cache file and drives separate services that download,
 * save, load and update its entries, reacting to their local broadcasts. Requests arrive as start
 * commands or as direct calls from bound clients. Each one changes a status on the current map,
 * sends an intent to a worker service, or both; results come back through four receivers that
 * update the map and rebroadcast them as AudioCache events. Before the saver starts, the map is
 * placed in a static registry by id, and the saver's intent carries only that id. savingFilename
 * and loadingFilename hold the save and load in flight, while activeDownloads and pendingDownloads
 * track downloads so that changed data is saved and the foreground notification removed when the
 * last download ends.
 */
package com.lorrerel.joker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Static registry from cache file id to map, shared by all instances and created on the first
     * registration. An entry stays until it is registered again with a null map or removed by a
     * merge-and-delete load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Id of the cache file the current map belongs to, empty until a switch. Downloads are tagged
     * with it, and the receivers compare incoming ids against it.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts a load of this file as soon as the running save
     * ends, whatever its outcome.
     */
    private String pendingLoadFilename = "";
    /**
     * The load in flight. loadCache drops a repeat request for this id, and loader results for
     * other ids are ignored. onCreate and onDestroy reset it to empty.
     */
    private String loadingFilename;
    /**
     * The save in flight. startSaving drops a repeat request for this id, and saver results for
     * any other id are ignored.
     */
    private String savingFilename;
    /**
     * Given to every map this service creates or adopts. A successful delete becomes DELETED; a
     * failure becomes an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The current map. switchToCache and merge-and-delete loads replace it, and onDestroy sets it
     * to null, which is why the accessors below check for null.
     */
    AudioCacheMap cacheMap;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Called after each status broadcast when set.
     */
    private CacheBinding.StatusListener externalStatusListener;
    /**
     * Set to currentTimeMillis on each status change and after each load, and compared with
     * lastSaveTime by hasChanges.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when a save reports SAVED.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts.
     */
    private long saveStartTime;
    /**
     * Count of downloads still open for the foreground notification. When it reaches zero or less
     * it is clamped to zero, changed data is saved and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys with a download in progress. The set is created on the first add and set back to null
     * once it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Set as the map's status listener. Each change stamps lastChangeTime, which keeps hasChanges
     * true until a save started later completes. The key and the status name are then rebroadcast
     * as STATUS_CHANGE.
     */
    private CacheBinding.StatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // Broadcast status change
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.STATUS", status.name());
        intent.putExtra("com.lorrerel.joker.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

        // Call the external listener
        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(key, status);
        }
    };

    public AudioCacheService() {
        // A map exists from construction, so cacheMap is non-null before onCreate attaches the
        // status listener.
        super();
        this.cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * A null or empty id is ignored. A null map removes the id, so registerCacheMap(id, null)
     * drops whatever map is held for that id.
     */
    public static void registerCacheMap(String id, AudioCacheMap cacheMap) {
        if (id == null || id.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(id, cacheMap);
        } else {
            cacheMaps.remove(id);
        }
    }

    public static AudioCacheMap getCacheMap(String id) {
        // Returns null for an empty id, before any registration, or when nothing is stored under
        // the id.
        if (id == null || id.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(id);
    }

    /**
     * Saves the current map under currentFilename only if a status changed after the start of the
     * last completed save. startSaving ignores the call when currentFilename is empty.
     */
    private void saveCurrentIfChanged() {
        if (hasChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. mergeCache reads this flag and skips flagged files. A null or empty name stores
     * nothing.
     */
    private static void markNotFound(final Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    private void startSaving(String id, AudioCacheMap cacheMap) {
        // Nothing starts for a null map, an empty id, or the id already being saved. A different
        // id replaces savingFilename, so only the latest save's result is acted on.
        if (id == null || id.length() <= 0 || cacheMap == null || id.equals(savingFilename))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, because its intent carries only the id.
        registerCacheMap(id, cacheMap);
        saverIntent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
        savingFilename = id;
        // Later copied into lastSaveTime, so changes made while this save runs still count.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If no map is registered under the id, a fresh map is registered and a load is started;
     * LOADED merges that map into the loaded one. If a map is registered, it is reattached to
     * this service. In both cases, with mergeCurrent set, the current map is merged into it.
     */
    private void switchToCache(String id, boolean mergeCurrent) {
        AudioCacheMap newMap = getCacheMap(id);
        if (newMap == null) {
            newMap = new AudioCacheMap(deleteListener);
            // The current map's entries go into the fresh one before it replaces cacheMap, so
            // nothing set before the load is lost.
            if (mergeCurrent && cacheMap != null) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
            cacheMap.statusListener = statusListener;
            // Registered before the load starts. When LOADED arrives, switchToCache runs again and
            // takes whatever map is registered under this id.
            registerCacheMap(id, cacheMap);
            loadCache(id);
        } else {
            // A registered map may carry listeners from elsewhere or none, after onDestroy cleared
            // them, so both are set to this service's.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // The identity check keeps the current map from being merged into itself.
            if (mergeCurrent && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = id;
    }

    private boolean hasChanges() {
        // Both times come from currentTimeMillis. A change in the same millisecond as the save's
        // start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for both the foreground notification and the progress updates.
            // Callers set the text and progress each time. It uses the "audio_cache" channel
            // created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String id) {
        // Saves whichever map is current, under the given id, which may differ from
        // currentFilename.
        startSaving(id, cacheMap);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Set semantics, so adding a key twice keeps one entry. The count of downloads is kept
        // apart, in activeDownloads.
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service. Bound clients then call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 on, a notification can only be posted to a channel that exists. This one has
        // low importance, no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built in the constructor is kept. Only a missing or EMPTY map is replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once. The null checks skip registration if onCreate runs
        // again while they are still held.
        if (downloaderReceiver == null) {
            // Download events for any key reach this receiver, which filters them by cache id and
            // by the current map.
            final IntentFilter filter = new IntentFilter("com.lorrerel.joker.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrerel.joker.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrerel.joker.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrerel.joker.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.joker.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.joker.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrerel.joker.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.joker.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the registration, so a save result from before this registration
            // no longer matches and is ignored.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.joker.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrerel.joker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrerel.joker.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.joker.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Same for loads: an older loader result no longer matches loadingFilename.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.joker.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrerel.joker.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.joker.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving late no longer change the map that
        // is about to be released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename here means the final save below is not blocked by an
            // earlier save of the same file.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaving registers the map under currentFilename, so the saver can still reach it
        // after cacheMap is set to null below.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // A map kept in the registry stops calling back into this service once its listeners
            // are cleared.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it just to redeliver a command.
        int result = START_NOT_STICKY;
        if (action.equals("com.lorrerel.joker.AudioCache.action.START")) {
        } else if (action.equals("com.lorrerel.joker.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveCache gets no usable id and does nothing.
            String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
            if ((id == null || id.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
                id = currentFilename;
            // With ONLY_IF_CHANGED, the save runs only if a status changed after the start of the
            // last completed save. Without it, the save runs unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorrerel.joker.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(id);
            }
        } else if (action.equals("com.lorrerel.joker.AudioCache.action.LOAD_CACHE")) {
            String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
            // Same fallback as for saving. An id already loading is dropped inside loadCache.
            if ((id == null || id.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
                id = currentFilename;
            loadCache(id);
        } else if (action.equals("com.lorrerel.joker.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lorrerel.joker.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent, if given, is forwarded with the download and sent once
            // the file has arrived.
            String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrerel.joker.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorrerel.joker.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
            // The boolean result is not used here. Outcomes reach listeners only as broadcasts.
            deleteCachedFile(fromUri);
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * ERROR with an empty FILE and no ERROR_MESSAGE, for failures that give no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR carrying both the text in ERROR_MESSAGE and the file or key in FILE.
     */
    final void broadcastErrorMessage(String id, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorrerel.joker.extra.FILE", id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED names the file in FILENAME, the same extra the loader and saver use.
     */
    final void broadcastLoaded(String id) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED is shared by save and load cancellations, so listeners cannot tell from the extras
     * which of the two ended.
     */
    final void broadcastCancelled(String id) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED carries the key as FROM_URI and the removed file as TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrerel.joker.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED is sent both for downloads handled for the current map and for those finished by
     * the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.joker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.joker.extra.FROM_URI", url);
        intent.putExtra("com.lorrerel.joker.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void loadCache(String id) {
        // Starts the loader with plain startService and marks the id as the load in flight. A
        // repeat request for that id while it runs is dropped. The result arrives at
        // AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
        if (id == null || id.length() <= 0 || id.equals(loadingFilename))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
        loadingFilename = id;
        startService(loaderIntent);
        // A load that was waiting in pendingLoadFilename stops waiting once it has started here.
        if (id.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    public final void mergeCache(String id) {
        // An empty id does nothing.
        if (id.length() <= 0)
            return;
        boolean markedNotFound = false;
        SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            // A file flagged by markNotFound is skipped, so a missing or already merged file is
            // not requested again.
            markedNotFound = settings.getBoolean("notfound_" + id, false);
        }
        // The current file is never merged into itself.
        if (markedNotFound || id.equals(currentFilename))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
        // MERGE_AND_DELETE makes the LOADED handler merge and then delete the file, not switch to
        // it. loadingFilename is untouched, so this load can run alongside a normal one.
        loaderIntent.putExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    public final void setCurrentCache(String id) {
        // An empty id does nothing. Example: with a map and current file "a" and id "b", the map
        // is registered and saved as "a", and then "b" is loaded into a fresh map without merging.
        // With a map but no current file, its entries are merged into the map for "b". With no
        // map, there is nothing to merge.
        if (id.length() <= 0)
            return;
        if (cacheMap != null) {
            if (id.equals(currentFilename))
                return;
            if (currentFilename != null && currentFilename.length() > 0) {
                // Registered so that both the saver and a later switch back to this id find this
                // exact map.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
                switchToCache(id, false);
                return;
            }
            switchToCache(id, true);
            return;
        }
        switchToCache(id, false);
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            // Answers from the current map only. After onDestroy it is always false.
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    final boolean isPending(final String fromUri) {
        // True only while the key is in pendingDownloads. A null key is never pending.
        return (pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    @Override
    public final boolean download(String key) {
        // Plain request for bound clients: no overwrite, no autoplay.
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, is cached with its file on disk, or a
     * download was started. Returns false when there is no map, the key is empty, or storage is
     * unavailable.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A key already in flight is not queued again, and the counter stays as it is.
        if (isPending(key))
            return true;

        if (cacheMap == null || key == null || key.length() <= 0)
            return false;
        // A cached entry whose file has gone falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(key)) {
            final String toPath = cacheMap.getPath(key);
            File file = new File(toPath);
            if (file.exists()) {
                // Instead of downloading, the entry is set to READY and ALREADY_IN_CACHE reports
                // the existing path.
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.lorrerel.joker.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lorrerel.joker.extra.FROM_URI", key);
                intent.putExtra("com.lorrerel.joker.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (CacheSettings.isStorageAvailable()) {
            // The status and the target path are stored in the map before the downloader starts,
            // so later lookups of the key already see them.
            cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
            final File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            final String toPath = cacheMap.createPath(key);
            cacheMap.setPath(key, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lorrerel.joker.extra.FROM_URI", key);
            intent.putExtra("com.lorrerel.joker.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("com.lorrerel.joker.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", autoplay);
            // The cache id goes with the download so FileDownloaderReceiver can tell whether a
            // result still belongs to the current cache after a switch.
            intent.putExtra("com.lorrerel.joker.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.lorrerel.joker.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.lorrerel.joker.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.lorrerel.joker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // The counter is raised and the service goes foreground only for a download that
            // starts. Each DOWNLOADED, CANCELLED or ERROR for a counted key lowers the counter again.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            // Every started download calls startForeground with the same notification id, so the
            // notification is replaced, not stacked.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    public final void cancelDownload(String key) {
        // The cancel is sent only while the entry is QUEUED or DOWNLOADING. The CANCELLED
        // broadcast that follows updates the map and the counter; this call does not.
        if (cacheMap == null || key == null || key.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getStatus(key);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.lorrerel.joker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lorrerel.joker.extra.FROM_URI", key);
            intent.putExtra("com.lorrerel.joker.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lorrerel.joker.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns true for any cached key when storage is available: the file was missing, its
        // delete was started, or the path was empty. Returns false for a key that is not cached,
        // an empty key, no map, or no storage.
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone only resets the entry to unavailable and READY,
                    // with no DELETED broadcast.
                    if (!file.exists()) {
                        cacheMap.setAvailable(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    } else {
                        // The callback updates the map the key was deleted from, even after a cache
                        // switch or onDestroy.
                        final AudioCacheMap map = cacheMap;
                        // The delete runs through DeleteFileTask. Its callback updates the map and
                        // broadcasts the result, while this method has already returned true.
                        new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    map.setAvailable(key, false);
                                    map.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        // With no map, an empty item is returned rather than null.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final String getFilePath(String key) {
        // With no map, an empty string is returned.
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        // Status, availability and progress updates from bound clients are dropped once onDestroy
        // has nulled the map.
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Handles the three outcomes of a save. Results for any file other than savingFilename are
     * ignored. Each outcome clears savingFilename and then starts a load waiting in
     * pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.joker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                if (id == null || !id.equals(savingFilename))
                    return;
                // The save's start time, so changes made while it ran, or after a cache switch, are
                // still saved later.
                lastSaveTime = saveStartTime;

                // The saver's SAVED is rebroadcast as the AudioCache SAVED with the same FILENAME.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.lorrerel.joker.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.lorrerel.joker.extra.FILENAME", id);
                localBroadcastManager.sendBroadcast(savedIntent);

                // Cleared before loadCache so a later save of the same file is accepted again.
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            } else if ("com.lorrerel.joker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                if (id == null || !id.equals(savingFilename))
                    return;
                // lastSaveTime is left unchanged, so the data still counts as changed and the next
                // save-if-changed repeats the save.
                broadcastCancelled(id);

                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            } else if ("com.lorrerel.joker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // A bare ERROR with no file or message. As with a cancel, hasChanges stays true.
                broadcastError();

                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Turns downloader events into map updates, AudioCache broadcasts and notification progress.
     * An event is handled when its AUDIO_CACHE_FILENAME matches the current file or its key is in
     * the current map. Other events are dropped, except that a DOWNLOADED for another cache is
     * passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean ofCurrentCache = false;
            String action = intent.getAction();
            // Downloads started for another cache file are handed on to AudioCacheUpdater
            String audioCacheId = intent.getStringExtra("com.lorrerel.joker.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such events depend on the key being in the current
            // map.
            if (audioCacheId != null && audioCacheId.equals(currentFilename)) {
                ofCurrentCache = true;
            }
            if ("com.lorrerel.joker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!ofCurrentCache && !cacheMap.contains(fromUri)))
                    return;
                String toPath = intent.getStringExtra("com.lorrerel.joker.extra.TO_PATH");
                // A DOWNLOADING event also adds the key to pendingDownloads, so the key counts as
                // pending even when this service did not start the download.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.lorrerel.joker.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.lorrerel.joker.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.lorrerel.joker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (ofCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorrerel.joker.extra.TO_PATH");
                        // The entry is marked available and DOWNLOADED before the autoplay intent
                        // is sent.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key leaves pendingDownloads, because isPending is
                        // false afterwards.
                        boolean pendingDownload = ofCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save-if-changed includes the statuses just set. The
                                // foreground notification is then removed.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are passed to AudioCacheUpdater
                    // with all original extras, plus KEY and PATH; AUTOPLAY is cleared when the
                    // key was handled above, so it plays once. If this service already counted
                    // the key above, it is no longer pending by the time the updater reports
                    // SAVED, so the counter is not decremented twice.
                    if (!ofCurrentCache) {
                        String toPath = intent.getStringExtra("com.lorrerel.joker.extra.TO_PATH");
                        // fromUri was checked above.
                        if (audioCacheId != null && !audioCacheId.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lorrerel.joker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, and the lines below
                            // override the ones they set.
                            updaterIntent.putExtras(intent.getExtras());
                            if (cacheMap.contains(fromUri)) {
                                updaterIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                            }
                            updaterIntent.putExtra("com.lorrerel.joker.extra.AUDIO_CACHE_FILENAME", audioCacheId); //Intent Extras
                            updaterIntent.putExtra("com.lorrerel.joker.extra.KEY", fromUri); //Intent Extras
                            updaterIntent.putExtra("com.lorrerel.joker.extra.PATH", toPath); //Intent Extras
                            // Started with startForegroundService, the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lorrerel.joker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
                // Progress updates only the notification, not the map.
                if (fromUri == null || fromUri.length() <= 0
                        || (!ofCurrentCache && !cacheMap.contains(fromUri)))
                    return;
                final long progress = intent.getLongExtra("com.lorrerel.joker.extra.PROGRESS_BYTES", 0);
                final long max = intent.getLongExtra("com.lorrerel.joker.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.lorrerel.joker.extra.TO_PATH");
                final String text;
                if (path != null) {
                    // The text is the file name after the last '/' or, if there is none, after the
                    // last '\\'. Example: TO_PATH "/cache/x/abc.mp3" shows "abc.mp3"; with no
                    // separator the whole path is shown.
                    int separator = path.lastIndexOf('/');
                    if (separator < 0) {
                        separator = path.lastIndexOf('\\');
                    }
                    if (separator >= 0) {
                        text = path.substring(separator + 1);
                    } else {
                        text = path;
                    }
                } else {
                    text = "";
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                // Posted under the foreground notification's id, so the same notification is
                // updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.lorrerel.joker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!ofCurrentCache && !cacheMap.contains(fromUri)))
                    return;
                // A cancelled download is marked CANCELLED. It closes a counted download only when
                // it belongs to the current cache or is still pending.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (ofCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lorrerel.joker.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!ofCurrentCache && !cacheMap.contains(fromUri)))
                    return;
                // The entry is marked ERROR. A message from the downloader is passed on with the
                // key; without one, a bare ERROR goes out.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errMessage = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
                if (errMessage != null && errMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.lorrerel.joker.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in broadcastErrorMessage, the error text goes in ERROR_MESSAGE and the key in
                    // FILE.
                    errorIntent.putExtra("com.lorrerel.joker.extra.ERROR_MESSAGE", errMessage);
                    errorIntent.putExtra("com.lorrerel.joker.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (ofCurrentCache || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. Merge-and-delete loads, started by mergeCache, adopt the loaded map
     * and remove its file. Normal loads, started by loadCache, take effect only for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.joker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The current file is never merged into itself or deleted.
                    if (filename.equals(currentFilename))
                        return;
                    AudioCacheMap loadedMap = getCacheMap(filename);
                    // Nothing happens when no map is registered under the loaded name.
                    if (loadedMap == null)
                        return;
                    loadedMap.deleteListener = deleteListener;
                    loadedMap.statusListener = statusListener;
                    // The current entries are merged into the loaded map. That map becomes current
                    // and is registered under the current file, so it is saved under that name and
                    // not the merged one.
                    if (loadedMap != cacheMap && cacheMap != null) {
                        loadedMap.merge(cacheMap);
                    }
                    cacheMap = loadedMap;
                    registerCacheMap(currentFilename, cacheMap);
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The delete result is reported through MergedCacheDeleteCallback.
                    final File cacheFile = getFileStreamPath(filename);
                    final String cacheFilePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new DeleteFileTask(new MergedCacheDeleteCallback(AudioCacheService.this, cacheFilePath))
                                .execute(cacheFilePath);
                    }
                    // The merged file is flagged so mergeCache skips it from now on, and it is
                    // dropped from the registry.
                    markNotFound(AudioCacheService.this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    // Stamped as a change, so the next save-if-changed writes the merged map.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                } else {
                    // A normal load for a file that is no longer current is dropped.
                    // loadingFilename is cleared only when this was the load in flight.
                    if (!filename.equals(currentFilename)) {
                        if (filename.equals(loadingFilename))
                            loadingFilename = "";
                        return;
                    }
                    // With mergeCurrent set, entries the current map gained during the load are
                    // merged into the loaded map.
                    switchToCache(filename, true);
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorrerel.joker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                // Only the load in flight can be cancelled. Merge loads are not tracked, so their
                // cancellations are ignored.
                if (id == null || !id.equals(loadingFilename))
                    return;
                broadcastCancelled(id);
                loadingFilename = "";
            } else if ("com.lorrerel.joker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE", false);
                // For a merge, the missing file is flagged so mergeCache skips it next time. For
                // the normal load in flight, a bare ERROR is sent and loadingFilename cleared.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename))
                        return;
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lorrerel.joker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped and leave no flag, so mergeCache may request that file
                // again.
                if (mergeAndDelete)
                    return;
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded by FileDownloaderReceiver, keyed by
     * KEY and PATH instead of the downloader's extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.joker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.lorrerel.joker.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Autoplay for downloads of other caches whose key is not in the current map fires
                // here, once the updater has written the entry. Only pending keys lower the counter.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Both branches broadcast DOWNLOADED with the key and path the updater
                    // returned.
                    broadcastDownloaded(fromUri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.lorrerel.joker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.KEY");
                // A cancel from the updater matters only for a key still pending. The key leaves
                // pendingDownloads and the counter drops, with no broadcast.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            } else if ("com.lorrerel.joker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.KEY");
                // Errors are handled like cancels: only a pending key is released and counted
                // down, and nothing is broadcast.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
