/*
 * Runs the failure path of a track info request on the owner: dialog 3 is removed, then a long
 * toast reports that no info was found.
 */
package com.lorrerel.joker;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is dismissed and an error is shown.
 */
final class Audio596797_UnableToGetInfoRunnable implements Runnable {
	
	Audio596797_UnableToGetInfoRunnable(Audio596797 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio596797 owner;
}
