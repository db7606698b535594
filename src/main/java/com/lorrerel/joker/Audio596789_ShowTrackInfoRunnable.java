package com.lorrerel.joker;

final class Audio596789_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio596789 outer;

    Audio596789_ShowTrackInfoRunnable(Audio596789 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 without track info: only the item's title and description are filled, and
        // the other fields are blanked.
        outer.removeDialog(3);
        outer.stopBlink();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.savePlaybackState();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
