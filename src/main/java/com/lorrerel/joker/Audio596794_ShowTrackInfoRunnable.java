/*
 * Fills the owning activity's track info fields for one item when no tag lookup result is
 * available, then swaps the getting-track-info dialog for the show-track-info dialog. Only the
 * item's title and description are used, and the playlist state is saved before the dialog opens.
 */
package com.lorrerel.joker;

final class Audio596794_ShowTrackInfoRunnable implements Runnable {

	final Audio596794 owner;
	final AudioItem item;
	
	Audio596794_ShowTrackInfoRunnable(Audio596794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(Audio596794.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlink();
	    // The time blink is stopped and the refresh action shown, as after a successful
	    // lookup.
	    owner.showRefreshAction();
    	owner.trackInfoTitle = item.title;
    	// Artist, album, year and shoutcast are blanked so that the dialog does not show values
    	// left over from an earlier lookup.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
		owner.savePlaylistState();
		
		owner.showingTrackInfo = true;
		owner.showDialog(Audio596794.DIALOG_SHOW_TRACK_INFO);
	}
}
