/*
 * Holds the artist, album and year tags that a MediaMetadataRetriever reports for its current data
 * source. The data source must be set before from() is called, and any tag the source lacks stays
 * null.
 */
package com.lorrerel.joker;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track.
 */
public class TrackInfo {

    String artist;
    String album;
    String year;

    /**
     * @return the tags of the retriever's data source
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
