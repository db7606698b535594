package com.lorrerel.joker;

/**
 * Shows details from the item's title and description only, with every looked-up field blank.
 * Unlike TrackInfoReadyCallback, it shows the refresh progress before setting the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	// Member variables
	
	private final Audio596792 owner;
	private final AudioItem item;
	
	// Constructor
	
	ShowTrackInfoRunnable( Audio596792 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	// Runnable implementation
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.resetTimeDisplay();
		owner.showRefreshProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaylistState();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
	
}
