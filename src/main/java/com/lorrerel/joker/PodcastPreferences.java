/*
 * Cannot be instantiated; getPlayerType ignores its context and always answers PlayerType.STREAM.
 */
package com.lorrerel.joker;

import android.content.Context;

/**
 * The playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the player type; the app streams every track
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
