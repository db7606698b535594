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
        Audio596791.access$5300(this$0);
        Audio596791.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        Audio596791.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
