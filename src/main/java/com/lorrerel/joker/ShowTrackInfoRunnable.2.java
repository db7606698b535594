package com.lorrerel.joker;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album,
 * year and shoutcast are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio596798 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio596798.access$5300(owner);
        Audio596798.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio596798.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio596798 owner;
    final AudioItem item;
}
