package com.lorrerel.joker;

/**
 * Shows track details for one item, replacing dialog 3 with dialog 2.
 */
final class Audio596797_TrackInfoReadyCallback implements TrackInfoCallback {
	
	Audio596797_TrackInfoReadyCallback(Audio596797 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if(trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			// With no track details, the fields are blanked so that no values from a previous
			// track remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// This is always cleared here, since TrackInfo supplies no value for it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.expandRefreshAction();
		// All track info fields are assigned before the dialog is shown.
		audio.showDialog(2);
	}
	
	final Audio596797 audio;
	final AudioItem item;
}
