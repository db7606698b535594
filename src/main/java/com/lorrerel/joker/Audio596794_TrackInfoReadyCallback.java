/*
 * Callback for a tag lookup on one item. When the lookup answers, it closes the owner's
 * getting-track-info dialog and stops the time blink. It then copies the item's title and
 * description, plus whatever artist, album and year the result carries, into the owner's track
 * info fields. Finally it saves the playlist state, raises showingTrackInfo, shows the refresh
 * action and opens the show-track-info dialog.
 */
package com.lorrerel.joker;

final class Audio596794_TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio596794 owner;
	/**
	 * The item whose info was requested. Its title and description are used whether or not the
	 * lookup returned anything.
	 */
	final AudioItem item;
	
	Audio596794_TrackInfoReadyCallback(Audio596794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Swaps dialog 3 for dialog 2. When the lookup returned no info, artist, album and year are
	 * set to empty strings rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(Audio596794.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlink();
		// The title always comes from the item, never from the lookup result.
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
	    	owner.trackInfoAlbum = info.album;
	    	owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
		}
    	
		// The shoutcast field is always cleared for this item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.savePlaylistState();
		
		owner.showingTrackInfo = true;
	    owner.showRefreshAction();
		owner.showDialog(Audio596794.DIALOG_SHOW_TRACK_INFO);
	}
}
