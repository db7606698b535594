/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast saying that
 * the track info could not be obtained.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class Audio596794_UnableToGetInfoRunnable implements Runnable {

	final Audio596794 owner;
	
	Audio596794_UnableToGetInfoRunnable(Audio596794 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(Audio596794.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
