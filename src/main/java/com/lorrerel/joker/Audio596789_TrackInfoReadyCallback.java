package com.lorrerel.joker;

final class Audio596789_TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio596789 outer;

    Audio596789_TrackInfoReadyCallback(Audio596789 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dismisses dialog 3 before showing dialog 2.
        outer.removeDialog(3);
        outer.stopBlink();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked. The fields
        // are set before savePlaybackState() and showDialog(2).
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.savePlaybackState();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
