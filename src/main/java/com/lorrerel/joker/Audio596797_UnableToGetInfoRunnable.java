package com.lorrerel.joker;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is dismissed and an error is shown.
 */
final class Audio596797_UnableToGetInfoRunnable implements Runnable {
	
	Audio596797_UnableToGetInfoRunnable(Audio596797 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio596797 audio;
}
