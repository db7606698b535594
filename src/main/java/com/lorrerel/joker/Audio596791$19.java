package com.lorrerel.joker;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3, then shows a toast instead of track info.
 */
final class Audio596791$19 implements Runnable {
    final Audio596791 this$0;

    Audio596791$19(final Audio596791 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
