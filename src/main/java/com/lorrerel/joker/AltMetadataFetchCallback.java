/*
 * Handles a track-info lookup result for one AudioItem. It clears the progress dialog and the time
 * blink, fills the owner's track-info fields and saves playlist state, then shows the refresh
 * action and opens the track-info dialog.
 */
package com.lorrerel.joker;

final class AltMetadataFetchCallback implements TrackInfoCallback {
    private final Audio596788 owner;

	private final AudioItem item;
	
    AltMetadataFetchCallback(final Audio596788 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio596788.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlink();

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog; artist, album and year are blanked, and title and
		// description still come from the item.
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
		owner.savePlaylistState();

		owner.showingTrackInfo = true;
		owner.showRefreshAction();
		owner.showDialog(Audio596788.DIALOG_SHOW_TRACK_INFO);
	}
}
