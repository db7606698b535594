/*
 * A Runnable that opens the track-info dialog for one AudioItem without looked-up data. Title and
 * description come from the item, and the other fields are blanked so values from an earlier track
 * are overwritten.
 */
package com.lorrerel.joker;

final class AltShowTrackTask implements Runnable {
    private final Audio596788 owner;

	private final AudioItem item;
	
    AltShowTrackTask(final Audio596788 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio596788.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlink();
		owner.showRefreshAction();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaylistState();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio596788.DIALOG_SHOW_TRACK_INFO);
	}
}
