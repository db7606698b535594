/*
 * Callback for a tag lookup on one item of an Audio596795 activity. It removes the progress dialog
 * and resets the blink, then takes the title and description from the item and artist, album and
 * year from the lookup result. A null result leaves those three fields empty. The playlist state
 * is saved, showingTrackInfo is raised, the refresh animation starts and the info dialog opens.
 */
package com.lorrerel.joker;

/** Fills the track info dialog from the fetched track info and shows it. */
final class Audio596795_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio596795 activity;
    /**
     * The item the lookup was started for. Its title and description fill the dialog even when the
     * lookup result is null.
     */
    final AudioItem item;

    Audio596795_TrackInfoReadyCallback(Audio596795 audioActivity, AudioItem audioItem) {
        super();
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio596795.INFO_PROGRESS_ID);
        activity.resetBlink();
        // The title always comes from the item rather than from the lookup result, so a result
        // without a title still shows the playlist's name for the track.
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item do
        // not show.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The playlist state is saved before showingTrackInfo is set and the refresh started, then
        // dialog 2 is shown.
        activity.savePlaylistState();
        activity.showingTrackInfo = true;
        activity.startRefreshAnimation();
        activity.showDialog(Audio596795.INFO_DIALOG_ID);
    }
}
