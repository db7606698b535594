/*
 * Callback that fills the activity's track-info fields once a lookup returns, then saves playlist
 * state and opens the info dialog in place of the progress dialog.
 */
package com.lorrerel.joker;

final class TrackInfoDisplay implements TrackInfoCallback {
	final Audio596796 activity;
	final AudioItem item;

	TrackInfoDisplay(Audio596796 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio596796.INFO_PROGRESS_ID);
		activity.resetBlink();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year. Title and description always come from the
		// item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {

			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.savePlaylistState();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(Audio596796.INFO_DIALOG_ID);
	}
}
