/*
 * Runs one file deletion on an AsyncTask background thread and hands the outcome to the callback
 * on the main thread.
 */
package com.lorrerel.joker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false when the file is missing or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
