/*
 * A Runnable that removes the owner's progress dialog and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class AltUnableToGetInfoTask implements Runnable {
    private final Audio596788 owner;

    AltUnableToGetInfoTask(final Audio596788 owner) {
        this.owner = owner;
	}

	@Override
    public final void run() {
        owner.removeDialog(Audio596788.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
