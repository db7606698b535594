/*
 * Loads a cache map from disk on an IntentService worker thread and reports the outcome through a
 * local broadcast whose action ends in the result name, such as broadcast.LOADED. Requests are
 * handled one at a time, so loads from this service never overlap.
 */
package com.lorrerel.joker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map under that id
 * with AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // read throws FileNotFoundException, a subclass of IOException, for a missing file.
            // Its catch comes first, so a missing file reports FILE_NOT_FOUND rather than ERROR,
            // and in both cases the map is never registered.
            map.read(getFileStreamPath(id));
            // The service takes a loaded map only from the registry.
            AudioCacheService.registerCacheMap(id, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // FILENAME and MERGE_AND_DELETE are passed back from the request, with MERGE_AND_DELETE
        // false when it was absent, so a receiver can match the reply to what it asked for.
        Intent broadcast = new Intent("com.lorrerel.joker.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lorrerel.joker.extra.FILENAME", id)
                .putExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.lorrerel.joker.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
