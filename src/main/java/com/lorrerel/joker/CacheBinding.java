/*
 * Lets a screen query and update cache entries by key and start their downloads; StatusListener
 * receives a key's state changes.
 */
package com.lorrerel.joker;

/**
 * What a screen calls on the bound AudioCacheService.
 */
public interface CacheBinding {

    boolean isCached(String key);

    boolean download(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setAvailable(String key, boolean available);

    /** Stores the playback progress of an entry. */
    void setProgress(String key, int progress);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
