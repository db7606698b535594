/*
 * Fills the owner's track-info fields when track info arrives, then swaps dialog 3 for dialog 2.
 * The title and description come from the AudioItem, and the artist, album and year come from the
 * callback's TrackInfo.
 */
package com.lorrerel.joker;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    TrackInfoDialogCallback(Audio596798 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        
        // A null TrackInfo blanks artist, album and year, so details left over from an earlier
        // track are never shown.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Playback state is saved before the flag and dialog change, while the owner still shows
        // the track.
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.expandRefreshAction();
        owner.showDialog(2);
    }

    final Audio596798 owner;
    final AudioItem item;
}
