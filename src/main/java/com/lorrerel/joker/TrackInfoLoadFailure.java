/*
 * Runnable that closes the track-info progress dialog and shows the unable_to_get_track_info
 * string as a long toast, without opening the info dialog.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class TrackInfoLoadFailure implements Runnable {
	final Audio596796 activity;

	TrackInfoLoadFailure(Audio596796 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio596796.INFO_PROGRESS_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		     .show();
	}
}
