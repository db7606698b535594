/*
 * Holds one track's uri, source and display text, and moves between components as a Parcelable.
 * Identity is the uri plus the source, not the text fields, so two items with different titles can
 * still be the same track. Whether an item is a web link or can be cached follows from the uri
 * prefix and the source.
 */
package com.lorrerel.joker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names are the values of the R.array.*_track_types arrays.
     */
    public enum Source {
        /** bundled in the assets, at the playlist folder followed by the uri */
        ASSET,
        /** a file on the device */
        FILE,
        /** a file on the web */
        URL,
        /** a live stream */
        LIVE,
        /** a bundled .m3u playlist, replaced by its entries when the list is expanded */
        PLAYLIST;

        boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * The shared empty item has a null uri, so isSameTrackAs returns false for it against every
     * item, even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

    String title;
    String artist;
    String album;
    String year;
    String description;
    String uri;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * @return an item that matches no track
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both are the same track; false if either is null
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null a returns false here; a null b returns false inside isSameTrackAs.
        return a != null && a.isSameTrackAs(b);
    }

    boolean isSameTrackAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    /**
     * @return true if the uri is a web address, worth sharing
     */
    boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true if the track may be downloaded to the cache
     */
    boolean isCacheable() {
        return source == Source.URL && isWebLink();
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the same order the CREATOR reads them, so any change to one order
        // must be made to the other. source is written by name, so it must not be null, and an
        // unknown name makes valueOf throw when the item is read back.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
