/*
 * Receives the metadata read for one item and moves it into the owning activity. It closes the
 * progress dialog, stops the blink, copies artist, album and year from the result, and fills title
 * and description from the captured item. It then saves state and opens the info dialog.
 */
package com.lorrerel.joker;

/**
 * Fills the track-info fields before showDialog(2) so the dialog reads them.
 */
final class Audio596791_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio596791 activity;
    final AudioItem item;

    Audio596791_TrackInfoReadyCallback(final Audio596791 audioActivity, final AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and description always come from the item. A null trackInfo blanks artist, album
        // and year instead of keeping old values.
        activity.removeDialog(Audio596791.INFO_PROGRESS_ID);
        activity.resetBlink();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // The result's strings are copied as they are, so a non-null result with a null artist
            // leaves the field null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field is written before savePlaylistState and showDialog run, so both see the new
        // values.
        activity.savePlaylistState();
        activity.showingTrackInfo = true;
        activity.startRefreshAnimation();
        activity.showDialog(Audio596791.INFO_DIALOG_ID);
    }
}
