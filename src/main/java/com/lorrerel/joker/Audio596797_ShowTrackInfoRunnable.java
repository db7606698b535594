package com.lorrerel.joker;

/**
 * Fallback that shows the item's title and description with the remaining details blank.
 */
final class Audio596797_ShowTrackInfoRunnable implements Runnable {
	
	Audio596797_ShowTrackInfoRunnable(Audio596797 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.expandRefreshAction();
		audio.trackInfoTitle = item.title;
		// These fields are cleared so that no values from a previously shown track remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaybackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio596797 audio;
	final AudioItem item;
}
