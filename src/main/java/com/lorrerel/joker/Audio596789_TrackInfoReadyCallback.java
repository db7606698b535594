/*
 * Receives the tag-reading result for an item, copies it into the owner's track info fields and
 * opens dialog 2. It is the callback half of the tag task's round trip.
 */
package com.lorrerel.joker;

final class Audio596789_TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio596789 owner;

    Audio596789_TrackInfoReadyCallback(Audio596789 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismisses dialog 3 before showing dialog 2.
        owner.removeDialog(3);
        owner.stopBlink();
        // The title always comes from the playlist item, never from the read tags.
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked. The fields
        // are set before savePlaybackState() and showDialog(2).
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tag reading never yields Shoutcast statistics, so this field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
