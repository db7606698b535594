/*
 * Reads tags with MediaMetadataRetriever on a background thread for one path or address. It passes
 * the resulting TrackInfo to the callback on the main thread, or null when the source cannot be
 * read.
 */
package com.lorrerel.joker;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or a web address.
 */
public class FileTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote sources go through the overload taking a header map; the empty map adds
                // no headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for an unreadable source, and that failure reaches the callback
            // as null.
            return null;
        } finally {
            try {
                // Releases the retriever on every path; a failing release is ignored, so it never
                // replaces the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
