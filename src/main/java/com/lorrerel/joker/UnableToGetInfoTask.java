/*
 * A Runnable that removes the owner's progress dialog and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    private final Audio596787 owner;

    UnableToGetInfoTask(final Audio596787 owner) {
        this.owner = owner;
	}

	@Override
    public final void run() {
        owner.removeDialog(Audio596787.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
