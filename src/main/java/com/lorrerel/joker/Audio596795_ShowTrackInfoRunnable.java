/*
 * Finishes an info request for an item without any fetched tags. The runnable removes the progress
 * dialog, resets the time blink and starts the refresh animation. It then copies the item's title
 * and description into the activity's track info fields, saves the playlist state, raises
 * showingTrackInfo and opens the info dialog. The activity and the item are captured at
 * construction and used only when run is called.
 */
package com.lorrerel.joker;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio596795_ShowTrackInfoRunnable implements Runnable {
    final Audio596795 activity;
    final AudioItem item;

    Audio596795_ShowTrackInfoRunnable(Audio596795 audioActivity, AudioItem audioItem) {
        super();
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio596795.INFO_PROGRESS_ID);
        activity.resetBlink();
        // The refresh runs before the fields below are set and before showingTrackInfo becomes
        // true.
        activity.startRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item do not
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaylistState();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio596795.INFO_DIALOG_ID);
    }
}
