/*
 * Runnable that opens the info dialog using only the item's title and description and blanking the
 * other fields. Unlike TrackInfoDisplay, it starts the refresh animation before filling the
 * fields.
 */
package com.lorrerel.joker;

final class TrackInfoFallback implements Runnable {
	final Audio596796 activity;
	final AudioItem item;

	TrackInfoFallback(Audio596796 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio596796.INFO_PROGRESS_ID);
		activity.resetBlink();
		activity.startRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.savePlaylistState();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio596796.INFO_DIALOG_ID);
	}
}
