package com.lorrerel.joker;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast instead.
 */
final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(Audio596798 audio)
    {
        owner = audio;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    final Audio596798 owner;
}
