/*
 * Opens the owner's info dialog 2 for an item whose tags could not be read, filled with only the
 * item's title and description.
 */
package com.lorrerel.joker;

final class Audio596789_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio596789 owner;

    Audio596789_ShowTrackInfoRunnable(Audio596789 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 without track info: only the item's title and description are filled, and
        // the other fields are blanked.
        owner.removeDialog(3);
        owner.stopBlink();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // The Shoutcast field is blanked too, so a value left from an earlier item does not carry
        // over into this dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
