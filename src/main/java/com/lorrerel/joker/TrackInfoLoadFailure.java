package com.lorrerel.joker;

import android.widget.Toast;

final class TrackInfoLoadFailure implements Runnable {
	final Audio596796 activity;

	TrackInfoLoadFailure(Audio596796 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1)
		     .show();
	}
}
