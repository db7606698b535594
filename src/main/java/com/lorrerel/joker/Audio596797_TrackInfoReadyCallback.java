/*
 * Receives track details for one item and copies them into fields of the owning Audio596797 before
 * dialog 2 opens, so the dialog reads one complete set of values; a null result blanks artist,
 * album and year instead of failing.
 */
package com.lorrerel.joker;

/**
 * Shows track details for one item, replacing dialog 3 with dialog 2.
 */
final class Audio596797_TrackInfoReadyCallback implements TrackInfoCallback {
	
	Audio596797_TrackInfoReadyCallback(Audio596797 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		// The title always comes from the item, even when info is null.
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// With no track details, the fields are blanked so that no values from a previous
			// track remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This is always cleared here, since TrackInfo supplies no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaybackState();
		owner.showingTrackInfo = true;
		owner.expandRefreshAction();
		// All track info fields are assigned before the dialog is shown.
		owner.showDialog(2);
	}
	
	final Audio596797 owner;
	final AudioItem item;
}
