/*
 * Removes the working dialog, stops blinking and shows the refresh spinner. It then sets the
 * owner's track-info fields from the item, saves playback state and opens the track-info dialog.
 */
package com.lorrerel.joker;

/**
 * Shows track info built from the item alone: title and description are kept and every other field
 * is cleared.
 */
final class Audio596793_ShowTrackInfoRunnable implements Runnable {
    final Audio596793 owner;
    final AudioItem item;

    Audio596793_ShowTrackInfoRunnable(Audio596793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio596793.DIALOG_ID_WORKING);
        this.owner.stopBlinking();
        this.owner.showRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.savePlaybackState();
        // Set just before showDialog, so the flag is already true while the dialog is being shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio596793.DIALOG_ID_TRACK_INFO);
    }
}
