/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained,
 * without touching any track-info field.
 */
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
        activity.removeDialog(Audio596791.INFO_PROGRESS_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
