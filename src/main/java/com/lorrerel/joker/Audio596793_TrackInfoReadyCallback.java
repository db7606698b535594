/*
 * Receives the metadata read for one item and moves it into the owning activity. Artist, album and
 * year come from the result, or become blanks when it is null. It then saves playback state, shows
 * the spinner and opens the track-info dialog.
 */
package com.lorrerel.joker;

final class Audio596793_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio596793 owner;
    final AudioItem item;

    Audio596793_TrackInfoReadyCallback(Audio596793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio596793.DIALOG_ID_WORKING);
        this.owner.stopBlinking();
        // Title and description always come from the item. Only artist, album and year come from
        // info.
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The server field is cleared on this path even if an earlier result had filled it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.savePlaybackState();
        this.owner.showingTrackInfo = true;
        this.owner.showRefreshSpinner();
        this.owner.showDialog(Audio596793.DIALOG_ID_TRACK_INFO);
    }
}
