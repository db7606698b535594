package com.lorrerel.joker;

/**
 * Fallback that shows only the item's title and description. Every other track-info field is
 * blanked so nothing from an earlier item remains.
 */
final class Audio596791$18 implements Runnable {
    final Audio596791 this$0;
    final AudioItem item;

    Audio596791$18(final Audio596791 audio, final AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetBlink();
        this$0.startRefreshAnimation();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.savePlaylistState();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
