package com.lorrerel.joker;

import android.widget.Toast;

final class Audio596794$19 implements Runnable {

	final Audio596794 audio;
	
	Audio596794$19(Audio596794 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {

		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
