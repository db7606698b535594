/*
 * Keeps per-URL download state in a HashMap guarded by the map's own monitor, and persists it as a
 * Properties file. Maps are shared through AudioCacheService: loaders fill one with read, savers
 * store it with write, and the player asks isCached and getPath before choosing a data source.
 * Only bare file names are stored, and getPath joins them to a fixed directory on external
 * storage. Listener callbacks and file deletion run after the lock is released, so a listener that
 * calls back into the map does not run under the lock.
 */
package com.lorrerel.joker;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The cache index: one CacheItem per audio URL. The files are in the app's cache directory on
 * external storage. Methods lock the map; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and read once into a local before use, so they can be set from
     * another thread without taking the lock.
     */
    volatile CacheBinding.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; merge reads another map's entries under that map's own
     * monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private final String directory;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorrerel.joker/cache/audio").getAbsolutePath();
    }

    /**
     * An entry counts as cached if it is marked available or is in DOWNLOADED state; a null entry
     * is not cached.
     */
    private static boolean isCached(CacheItem item) {
        return item != null && (item.available || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * Creates an empty entry on first use, so the setters work for any key. Callers must already
     * hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one, except that a downloaded entry is not
     * replaced by one without a file. A file of this map that a copied entry replaces is deleted.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its lock, and that lock is released before this
        // map's lock is taken. The two locks are never held together, so two maps merging into
        // each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        Map<String, String> replaced = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem old = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // A cached entry is never replaced by an uncached one. For example, a local
                // DOWNLOADED entry meeting an incoming NONE entry that is not available is
                // skipped.
                if (isCached(old)) {
                    if (!isCached(item))
                        continue;
                    // getPath can be called here because the lock is reentrant, and it still sees
                    // the old entry, so path is the old file. That file is queued for deletion
                    // only if the new entry names a different file.
                    String path = getPath(entry.getKey());
                    // A non-empty path means old.fileName is not null, so the equals call cannot
                    // throw.
                    if (path.length() > 0 && !old.fileName.equals(item.fileName)) {
                        replaced.put(entry.getKey(), path);
                    }
                }
                items.put(entry.getKey(), item);
            }
        }
        // Deletion runs outside the lock. The listener hears only about files that existed, and is
        // told whether delete succeeded.
        for (Map.Entry<String, String> entry : replaced.entrySet()) {
            File file = new File(entry.getValue());
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), entry.getValue(), deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return isCached(items.get(key));
    }

    /**
     * The file of the entry under key, or, for a plain file name such as CacheItem.fileName, that
     * file in the directory; "" when there is none.
     */
    public synchronized String getPath(String key) {
        // Example: an entry with fileName "a.mp3" gives the directory plus "/a.mp3"; an unknown
        // key "x.mp3" is used as the name itself; a name with a slash, such as a URL with no
        // entry, gives "".
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0)
            return "";
        return new File(directory, name).getAbsolutePath();
    }

    /** Only the file name is kept: the path must be in the directory. */
    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept: "/any/dir/b.mp3" becomes "b.mp3", which getPath
        // later resolves inside this map's directory.
        item(key).fileName = new File(path).getName();
    }

    /**
     * A new file in the directory, named after the last segment of the URL. The name is unique
     * per call, so a new download does not write into a file that may be playing.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The state changes under the lock, but the status listener is called only after the lock is
     * released.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * An unknown key reports NONE without creating an entry, unlike the setters.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setAvailable(String key, boolean available) {
        item(key).available = available;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** A copy of the entry, or null. */
    public synchronized CacheItem getItem(String key) {
        // Returns a new CacheItem built from the entry, not the entry held in the map.
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : null;
    }

    /** Writes the entries as properties: URL = state,available,progress,fileName. */
    synchronized void write(File file) throws IOException {
        // Example: an entry DOWNLOADED, available, progress 100, file "a.mp3" is stored as
        // "DOWNLOADED,true,100,a.mp3". A null fileName is written as the text "null".
        Properties properties = new Properties();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            properties.setProperty(entry.getKey(),
                    item.state.name() + "," + item.available + "," + item.progress + "," + item.fileName);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /**
     * Adds the entries of a file written by write. Throws FileNotFoundException when there is no
     * file, and IOException for a file it cannot read.
     */
    void read(File file) throws IOException {
        Properties properties = new Properties();
        // The file is read without the lock, and each entry is then put under the lock on its own,
        // so other threads can see a partly loaded map.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        for (String key : properties.stringPropertyNames()) {
            // The limit of 4 keeps any commas after the third inside the file name. A value with
            // fewer than four fields, a bad state name or a bad number throws, and that becomes an
            // IOException. Entries added before the bad one stay in the map.
            String[] fields = properties.getProperty(key).split(",", 4);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(fields[0]);
                item.available = Boolean.parseBoolean(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.fileName = fields[3];
            } catch (RuntimeException e) {
                throw new IOException("Bad cache entry for " + key, e);
            }
            synchronized (this) {
                items.put(key, item);
            }
        }
    }
}
