/*
 * A single-method interface, so a lambda can serve as the callback.
 */
package com.lorrerel.joker;

/**
 * Receives the tags a track-info task read, on the main thread; null if none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
