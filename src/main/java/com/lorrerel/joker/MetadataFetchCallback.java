/*
 * Receives a track-info lookup result for one AudioItem. It removes the progress dialog, stops
 * blinking, copies title and description from the item and the remaining fields from the result,
 * saves the playback position, starts the refresh animation and shows the track-info dialog.
 */
package com.lorrerel.joker;

final class MetadataFetchCallback implements TrackInfoCallback {
    private final Audio596787 owner;

	private final AudioItem item;
	
    MetadataFetchCallback(final Audio596787 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio596787.DIALOG_GETTING_TRACK_INFO);
		owner.stopBlinking();

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaybackPosition();

		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(Audio596787.DIALOG_TRACK_INFO);
	}
}
