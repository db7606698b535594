package com.lorrerel.joker;

/**
 * Shows details from the item's title and description only, with every looked-up field blank.
 * Unlike TrackInfoReadyCallback, it prepares the dialog before setting the fields.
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
		Audio596792.resetTrackInfoState(owner);
		Audio596792.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio596792.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
	
}
