/*
 * Calls the given Runnable on the main thread every 500 ms. start() posts a runnable that runs the
 * tick and then reposts itself, and stop() removes the pending post, so ticks cease at once.
 */
package com.lorrerel.joker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing while already ticking.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
