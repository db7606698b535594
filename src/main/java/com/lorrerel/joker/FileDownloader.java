/*
 * Each start intent stores a cancel flag under its FROM_URI and queues a job on the single worker
 * thread, so downloads run strictly one after another. The job checks that flag before connecting
 * and after each buffer read. A counter kept on the main thread tracks unfinished jobs, and the
 * service stops itself when a job's end brings the counter to zero, or when a command leaves it at
 * zero. Every result is a local broadcast that carries all extras of its request, so a receiver
 * can match it by FROM_URI or TO_PATH.
 */
package com.lorrerel.joker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * A CANCEL intent stops the download of its FROM_URI. The service stops itself when idle.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Cancel flag of each queued or running download, by FROM_URI. */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    /** Downloads not finished yet; main thread only. */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.lorrerel.joker.extra.FROM_URI");
        // A CANCEL without FROM_URI, or for an address with no queued or running job, does
        // nothing; otherwise it only raises the flag, and the job itself broadcasts CANCELLED.
        if ("com.lorrerel.joker.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancel = fromUri != null ? downloads.get(fromUri) : null;
            if (cancel != null) {
                cancel.set(true);
            }
        } else if (fromUri != null) {
            final AtomicBoolean cancel = new AtomicBoolean();
            downloads.put(fromUri, cancel);
            // Counted before queueing, so the zero check below does not stop the service.
            running++;
            executor.execute(() -> {
                download(intent, cancel);
                // Two-argument remove deletes the entry only if it still holds this job's flag,
                // leaving a newer request's flag for the same address in place.
                downloads.remove(fromUri, cancel);
                // The counter is changed only on the main thread, so onStartCommand and job
                // completions never race on it.
                handler.post(() -> {
                    if (--running == 0) {
                        stopSelf();
                    }
                });
            });
        }
        // Reached with zero only for a CANCEL or an address-less intent while nothing is running.
        if (running == 0) {
            stopSelf();
        }
        // The system does not recreate the service after killing it, so unfinished downloads are
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued jobs finish and refuses new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent result(Intent request, String name) {
        // The name DOWNLOADED gives action com.lorrerel.joker.FileDownloader.broadcast.DOWNLOADED,
        // with every request extra copied in.
        return new Intent("com.lorrerel.joker.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void download(Intent request, AtomicBoolean cancel) {
        File file = new File(request.getStringExtra("com.lorrerel.joker.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A download cancelled while it waited in the queue never connects.
            if (cancel.get()) {
                broadcast(result(request, "CANCELLED"));
                return;
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.lorrerel.joker.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.lorrerel.joker.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request; any status other than 200 becomes an ERROR whose
            // message holds the code and address.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getURL());
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.lorrerel.joker.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without parameters and in lower case: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg", so list entries must be lower case to match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type + " " + connection.getURL());
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks pass.
            broadcast(result(request, "DOWNLOADING"));
            long done = 0;
            long shown = 0;
            // Opening the output replaces any earlier file at TO_PATH.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // Because the flag is read after each read, a cancel takes effect within one 16 KB
                // buffer.
                for (int n; (n = in.read(buffer)) > 0 && !cancel.get(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress updates a second.
                    long now = System.currentTimeMillis();
                    // shown starts at 0, so the first chunk always sends a PROGRESS.
                    if (now - shown >= 500) {
                        shown = now;
                        broadcast(result(request, "PROGRESS")
                                .putExtra("com.lorrerel.joker.extra.PROGRESS_BYTES", done)
                                .putExtra("com.lorrerel.joker.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancel.get()) {
                // A cancelled download leaves no partial file.
                file.delete();
                broadcast(result(request, "CANCELLED"));
            } else {
                broadcast(result(request, "DOWNLOADED"));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException too: a URL that is not HTTP fails the cast above.
            file.delete();
            // Every failure deletes the partial file, and a null exception message is sent as the
            // text "null" by String.valueOf.
            broadcast(result(request, "ERROR").putExtra("com.lorrerel.joker.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }
}
