/*
 * A Runnable that shows the track-info dialog for one AudioItem without any lookup data. It keeps
 * the item's title and description and blanks the other fields, so values from an earlier track
 * are overwritten.
 */
package com.lorrerel.joker;

final class ShowTrackTask implements Runnable {
    private final Audio596787 owner;

	private final AudioItem item;
	
    ShowTrackTask(final Audio596787 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio596787.DIALOG_GETTING_TRACK_INFO);
		owner.stopBlinking();
		owner.startRefreshAnimation();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.savePlaybackPosition();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio596787.DIALOG_TRACK_INFO);
	}
}
