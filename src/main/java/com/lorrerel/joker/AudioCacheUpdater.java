/*
 * Applies one finished download to a cache and saves it. A map registered under the id is changed
 * in place, so a player using that map sees the new entry at once. An unregistered cache is read
 * from its file into a temporary map, which is then written back. Any IOException, including one
 * for a badly formed file, reports ERROR.
 */
package com.lorrerel.joker;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and available at PATH in the cache AUDIO_CACHE_FILENAME
 * (the registered map, else the file), saves that cache and broadcasts SAVED or ERROR with the
 * request's extras. The foreground notification is AudioCacheSaver's.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.lorrerel.joker.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrerel.joker.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(id);
            AudioCacheMap map = AudioCacheService.getCacheMap(id);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(file);
                } catch (FileNotFoundException e) {
                    // A cache without a file starts empty.
                }
            }
            // setPath keeps only the file name of PATH. The status is set last, so its listener
            // fires after the path and the available flag are already in place.
            map.setPath(key, intent.getStringExtra("com.lorrerel.joker.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorrerel.joker.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
