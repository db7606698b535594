package com.lorrerel.joker;

final class Audio596793_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio596793 this$0;
    final AudioItem val$item;

    Audio596793_TrackInfoReadyCallback(Audio596793 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        // Title and description always come from the item. Only artist, album and year come from
        // info.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.savePlaybackState();
        this.this$0.showingTrackInfo = true;
        this.this$0.showRefreshSpinner();
        this.this$0.showDialog(2);
    }
}
