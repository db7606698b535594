/*
 * Holds the cache record of one key: its CacheState, whether its file may be used, the file name
 * and the stored progress. The copy constructor copies all four fields, so the copy can be changed
 * without touching the original.
 */
package com.lorrerel.joker;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    CacheState state = CacheState.NONE;
    /** The cached file may be used. */
    boolean available;
    /** Name of the cached file in the map's directory; "" when there is none. */
    String fileName = "";
    /** Stored playback progress. */
    int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        available = other.available;
        fileName = other.fileName;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
