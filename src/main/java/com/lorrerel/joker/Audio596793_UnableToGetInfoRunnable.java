package com.lorrerel.joker;

import android.widget.Toast;

final class Audio596793_UnableToGetInfoRunnable implements Runnable {
    final Audio596793 this$0;

    Audio596793_UnableToGetInfoRunnable(Audio596793 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
