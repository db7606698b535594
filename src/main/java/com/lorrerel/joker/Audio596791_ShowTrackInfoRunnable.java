/*
 * Removes the progress dialog, stops the blink and starts the refresh animation, then fills the
 * activity's track-info fields from the captured item alone before opening the info dialog.
 */
package com.lorrerel.joker;

/**
 * Fallback that shows only the item's title and description. Every other track-info field is
 * blanked so nothing from an earlier item remains.
 */
final class Audio596791_ShowTrackInfoRunnable implements Runnable {
    final Audio596791 activity;
    final AudioItem item;

    Audio596791_ShowTrackInfoRunnable(final Audio596791 audioActivity, final AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio596791.INFO_PROGRESS_ID);
        activity.resetBlink();
        activity.startRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoDescription = item.description;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // showingTrackInfo is set just before showDialog, so the dialog already sees it true when
        // it is shown.
        activity.savePlaylistState();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio596791.INFO_DIALOG_ID);
    }
}
