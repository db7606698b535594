/*
 * Reads the tags of a bundled asset through its file descriptor with MediaMetadataRetriever in
 * doInBackground. onPostExecute hands the resulting TrackInfo, or null on any runtime failure, to
 * the callback.
 */
package com.lorrerel.joker;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor fd = descriptors[0];
            // The start offset and length pick out the asset's bytes inside the package file that
            // holds it, so only that range is read.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever and the descriptor are released whether reading succeeded or not.
                // The caller hands the descriptor over and must not close it itself.
                retriever.release();
                descriptors[0].close();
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
