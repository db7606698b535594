/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves a 40000-byte
 * song. It covers download, cancel, failed answers, delete, and the saving, loading and merging of
 * cache files. The service hands its work to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, which the tests take from the shadow application's queue of started intents
 * and run themselves. The main looper is then idled so that posted results and local broadcasts
 * arrive. Broadcasts are kept in a list, and await polls that list while pumping the looper,
 * because the server answers on its own threads.
 */
package com.lorrerel.joker;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.lorrerel.joker.";
    /**
     * Content-Length always states these 40000 bytes, and a finished download is compared with
     * them byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds each /slow.mp3 reply after its first half until a test or tearDown counts the latch
     * down; the wait gives up after 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by a server thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a stalled /slow.mp3 reply does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", false);
        });
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach the list. Every category of an intent must be in the
        // filter, so an intent sent with CATEGORY_DEFAULT needs that category listed here.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is created but not started. The instance comes from the binder's weak
        // reference, which stays set because the controller holds the service.
        service = ((ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(P + "AudioCache.action.START"))).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing after destroy lets a stalled reply thread finish before the server stops with
        // no delay.
        release.countDown();
        server.stop(0);
    }

    /** Sends half of SONG, then, if slow, waits for the test to release the rest. */
    private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, SONG.length);
        try (OutputStream out = ex.getResponseBody()) {
            // The first half is flushed before anything else, so the client has data before a slow
            // reply stalls.
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            if (slow) {
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent, int startId) {
        controller.withIntent(intent).startCommand(0, startId);
    }

    private Intent next(Class<?> cls) {
        // getNextStartedService takes the intent off the shadow's queue, so each intent is checked
        // once; peekNextStartedService leaves it on the queue.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service, which must be cls, on this thread and delivers its broadcasts. */
    private <T extends IntentService> T handle(Class<T> cls, BiConsumer<T, Intent> onHandleIntent) {
        Intent intent = next(cls);
        // A separate instance, built with the intent and only created, not started, so the work
        // runs once, inside the callback.
        T service = Robolectric.buildService(cls, intent).create().get();
        onHandleIntent.accept(service, intent);
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private ServiceController<FileDownloader> runDownloader() {
        // Unlike handle, this starts the service through startCommand and returns the controller,
        // so a test can send it a second intent.
        return Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            // The first match wins, so tests clear the list before a step whose action may already
            // be in it.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                return intent;
        }
        return null;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
        // posted broadcasts reach the receiver, and the final assert fails the test on a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent await(String action) throws InterruptedException {
        await(() -> received(action) != null);
        return received(action);
    }

    private String download(String url) throws InterruptedException {
        // Cleared so that await finds this download's DOWNLOADED and not an earlier one.
        broadcasts.clear();
        assertTrue(service.download(url));
        runDownloader();
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCache() throws Exception {
        String url = url("/song.mp3");
        // Wrapped below in a PendingIntent as the AUTOPLAY_INTENT; after the download it shows up
        // as the next started service.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        start(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 1);
        runDownloader();
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(url) && service.getItem(url).available);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

        // The cached file is not downloaded again, an empty key is refused, and no notification is
        // left up.
        assertTrue(service.download(url));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.download(""));
        // Null, because neither the cached download nor the empty key queued a FileDownloader, and
        // PLAY was already taken off the queue.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        service.download(url);
        ServiceController<FileDownloader> downloader = runDownloader();
        // The server stalls after half the song, so the download is still in DOWNLOADING when it
        // is cancelled.
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // cancelDownload queued a second intent for FileDownloader, which goes to the running
        // downloader as start 2.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // The rest of the reply is released only after the cancel has been delivered.
        release.countDown();
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlAnswerGivesErrorAndNoFile() throws Exception {
        // No context matches /missing.mp3, so the server answers 404; /page answers 200 with
        // text/html.
        for (String url : new String[] {url("/missing.mp3"), url("/page")}) {
            broadcasts.clear();
            service.download(url);
            runDownloader();
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url) || new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("/song.mp3");
        File file = new File(download(url));
        start(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 1);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists() || service.isCached(url));

        // A non-empty directory in place of the file cannot be deleted.
        file = new File(download(url));
        // delete, mkdir and createNewFile each return true on success, so this also checks that
        // the set-up worked.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        // true only means the request was accepted; the failure arrives as an ERROR broadcast with
        // unable_to_delete_file filled in with the path.
        assertTrue(service.deleteCachedFile(url));
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheIsReadBack() throws Exception {
        String url = url("/song.mp3");
        // Entries made before the cache has a name carry over into it.
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setAvailable(url, true);
        // Naming the cache starts an AudioCacheLoader, which runs next; saving then starts an
        // AudioCacheSaver that runs with a foreground notification.
        service.setCurrentCache("saved.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE"), 1);
        assertNotNull(shadowOf(handle(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent))
                .getLastForegroundNotification());
        assertEquals("saved.dat", received("SAVED").getStringExtra(P + "extra.FILENAME"));

        start(new Intent(P + "AudioCache.action.LOAD_CACHE"), 2);
        Intent load = next(AudioCacheLoader.class);
        // Run without idling the looper, so the switch to the loaded map is still pending: the map
        // is in getCacheMap under its name but is not yet service.cacheMap.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        assertTrue(loaded != service.cacheMap && loaded.isCached(url));
        shadowOf(getMainLooper()).idle();
        assertSame(loaded, service.cacheMap);
    }

    @Test
    public void aChangeMadeWhileTheSaveRunsIsSavedAgain() throws Exception {
        service.setCurrentCache("changed.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE"), 1);
        Intent save = next(AudioCacheSaver.class);
        // Run without idling the looper, so the SAVED answer waits in the main looper.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The change comes after the file is written, before SAVED arrives.
        Thread.sleep(5);
        service.setStatus(url("/song.mp3"), CacheItem.CacheState.DOWNLOADED);
        shadowOf(getMainLooper()).idle();
        assertNotNull(received("SAVED"));
        // ONLY_IF_CHANGED still starts a saver, because the later change counts as unsaved.
        start(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeCacheKeepsEntriesDeletesTheOldFileAndIsNotRetried() throws Exception {
        String cached = url("/cached.mp3");
        String queued = url("/queued.mp3");
        String song = url("/song.mp3");
        String path = download(song);
        service.setCurrentCache("audio_cache.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // The old cache has the song in another file, and a file for an entry that is only queued now.
        AudioCacheMap old = new AudioCacheMap(null);
        // createPath gives a path for the song, and an empty file is made there for the merge to
        // delete.
        File oldSong = new File(old.createPath(song));
        assertTrue(oldSong.createNewFile());
        old.setPath(song, oldSong.getPath());
        old.setStatus(song, CacheItem.CacheState.DOWNLOADED);
        old.setStatus(cached, CacheItem.CacheState.DOWNLOADED);
        // Written to the app's files folder, where getFileStreamPath resolves the name that is
        // later given to mergeCache.
        File oldFile = app.getFileStreamPath("Audio596788_cache.dat");
        old.write(oldFile);
        // In the current cache the cached url is only QUEUED, while the old file has it as
        // DOWNLOADED.
        service.setStatus(cached, CacheItem.CacheState.QUEUED);
        service.setStatus(queued, CacheItem.CacheState.QUEUED);

        service.mergeCache("Audio596788_cache.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // The old DOWNLOADED state wins for the cached url, and the queued url, which is absent
        // from the old file, is kept.
        assertTrue(service.isCached(cached) && service.hasItem(queued));
        // The song keeps its current path, and the old copy is deleted.
        assertEquals(path, service.getFilePath(song));
        assertFalse(oldSong.exists());
        // Merging keeps the current map object; only its entries change.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        // The old cache file is deleted only after some delay, so the test polls for it.
        await(() -> !oldFile.exists());
        service.mergeCache("Audio596788_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // A name with no file starts a loader once; asking again starts nothing.
        service.mergeCache("Audio596789_cache.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        service.mergeCache("Audio596789_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheIsWrittenToItThroughTheUpdater() throws Exception {
        String url = url("/song.mp3");
        service.setCurrentCache("first.dat");
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        service.download(url);
        // The request is taken but not run, so the download starts after the switch to second.dat.
        Intent request = next(FileDownloader.class);
        service.setCurrentCache("second.dat");
        // Switching saves first.dat and then loads second.dat, in that order.
        handle(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        handle(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);

        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // The finished download starts an AudioCacheUpdater, because its entry is no longer in the
        // current cache.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertNotNull(shadowOf(handle(AudioCacheUpdater.class, AudioCacheUpdater::onHandleIntent))
                .getLastForegroundNotification());
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap first = new AudioCacheMap(null);
        // Read from disk, so the test checks the updater's write and not a map held in memory.
        first.read(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(url) && new File(path).exists());
        assertEquals(path, first.getPath(url));
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
