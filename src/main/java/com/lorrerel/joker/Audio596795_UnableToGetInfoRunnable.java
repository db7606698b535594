/*
 * Removes the activity's info progress dialog and shows a long toast saying that track info could
 * not be obtained. It is used when no fetch result can be shown.
 */
package com.lorrerel.joker;

import android.widget.Toast;

/** Closes the loading dialog and reports that track info is unavailable. */
final class Audio596795_UnableToGetInfoRunnable implements Runnable {
    final Audio596795 activity;

    Audio596795_UnableToGetInfoRunnable(Audio596795 audioActivity) {
        super();
        activity = audioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio596795.INFO_PROGRESS_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
