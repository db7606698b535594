package com.lorrerel.joker;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	// Member variables
	
	private final Audio596792 owner;
	private final AudioItem item;
	
	// Constructor
	
	TrackInfoReadyCallback( Audio596792 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	// TrackInfoCallback implementation
	
	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		owner.removeDialog( 3 );
		owner.resetTimeDisplay();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item, and the playlist state is saved before the
		// dialog is shown.
		if( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaylistState();
		owner.showingTrackInfo = true;
		owner.showRefreshProgress();
		owner.showDialog( 2 );
	}
	
}
