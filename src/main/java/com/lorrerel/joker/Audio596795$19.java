package com.lorrerel.joker;

import android.widget.Toast;

/** Closes the loading dialog and reports that track info is unavailable. */
final class Audio596795$19 implements Runnable {
    final Audio596795 activity;

    Audio596795$19(Audio596795 audio596795) {
        super();
        activity = audio596795;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
