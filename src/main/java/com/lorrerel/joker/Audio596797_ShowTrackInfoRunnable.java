/*
 * Closes dialog 3, stops blinking, fills the owner's track-info fields with only the item's title
 * and description, saves playback state, sets showingTrackInfo, and opens dialog 2.
 */
package com.lorrerel.joker;

/**
 * Fallback that shows the item's title and description with the remaining details blank.
 */
final class Audio596797_ShowTrackInfoRunnable implements Runnable {
	
	Audio596797_ShowTrackInfoRunnable(Audio596797 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.expandRefreshAction();
		owner.trackInfoTitle = item.title;
		// These fields are cleared so that no values from a previously shown track remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaybackState();
		owner.showingTrackInfo = true;
		// Dialog 2 opens last, after every track-info field and the flag are set.
		owner.showDialog(2);
	}
	
	final Audio596797 owner;
	final AudioItem item;
}
