package com.lorrerel.joker;

final class Audio596794$18 implements Runnable {

	final Audio596794 audio;
	final AudioItem item;
	
	Audio596794$18(Audio596794 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		audio.stopTitleBlink();
	    // The title blink is stopped and the refresh action shown, as after a successful
	    // lookup.
	    audio.showRefreshAction();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
		audio.savePlaybackPosition();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
