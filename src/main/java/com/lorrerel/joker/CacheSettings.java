/*
 * Static checks on cache storage. The directory counts as usable only while external storage
 * reports MEDIA_MOUNTED, which excludes read-only mounts, and caching and downloading are always
 * on.
 */
package com.lorrerel.joker;

import android.os.Environment;

/**
 * Cache storage and settings. The app has no settings screen, so the two settings are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache directory is on external storage. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept and used. */
    static boolean isAutoCacheEnabled() {
        return true;
    }

    /** Queued downloads are started. */
    static boolean isAutoDownload() {
        return true;
    }
}
