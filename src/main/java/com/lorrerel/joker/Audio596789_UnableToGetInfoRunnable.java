package com.lorrerel.joker;

import android.widget.Toast;

final class Audio596789_UnableToGetInfoRunnable implements Runnable {
    final Audio596789 outer;

    Audio596789_UnableToGetInfoRunnable(Audio596789 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
