package com.lorrerel.joker;

/**
 * Fills the track-info fields before showDialog(2) so the dialog reads them.
 */
final class Audio596791$17 implements TrackInfoCallback {
    final Audio596791 this$0;
    final AudioItem item;

    Audio596791$17(final Audio596791 audio, final AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and description always come from the item. A null trackInfo blanks artist, album
        // and year instead of keeping old values.
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.savePlaylistState();
        this$0.showingTrackInfo = true;
        this$0.startRefreshAnimation();
        this$0.showDialog(2);
    }
}
