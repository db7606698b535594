/*
 * Removes the working dialog and shows a long toast saying track info is unavailable.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class Audio596793_UnableToGetInfoRunnable implements Runnable {
    final Audio596793 owner;

    Audio596793_UnableToGetInfoRunnable(Audio596793 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio596793.DIALOG_ID_WORKING);
        // No track info dialog is shown on this path.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
