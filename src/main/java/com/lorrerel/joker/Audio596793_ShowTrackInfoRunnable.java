package com.lorrerel.joker;

/**
 * Shows track info built from the item alone: title and description are kept and every other field
 * is cleared.
 */
final class Audio596793_ShowTrackInfoRunnable implements Runnable {
    final Audio596793 this$0;
    final AudioItem val$item;

    Audio596793_ShowTrackInfoRunnable(Audio596793 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.showRefreshSpinner();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.savePlaybackState();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
