package com.lorrerel.joker;

final class Audio596794$17 implements TrackInfoCallback {

	final Audio596794 audio;
	final AudioItem item;
	
	Audio596794$17(Audio596794 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Swaps dialog 3 for dialog 2. When the lookup returned no info, artist, album and year are
	 * set to empty strings rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.trackInfoTitle = item.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
	    	audio.trackInfoAlbum = info.album;
	    	audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
		}
    	
		// The shoutcast field is always cleared for this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.savePlaybackPosition();
		
		audio.showingTrackInfo = true;
	    audio.showRefreshAction();
		audio.showDialog(2);
	}
}
