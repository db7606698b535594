package com.lorrerel.joker;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3, then shows a toast instead of track info.
 */
final class Audio596791_UnableToGetInfoRunnable implements Runnable {
    final Audio596791 activity;

    Audio596791_UnableToGetInfoRunnable(final Audio596791 audioActivity) {
        activity = audioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
