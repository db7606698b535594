/*
 * Runs each save on an IntentService worker thread and holds a foreground notification from
 * onCreate until onDestroy, so the whole queue of saves runs in the foreground. Only a map already
 * registered with AudioCacheService can be saved; a missing map reports ERROR, and so does a
 * failed write. The package-private constructor lets a subclass use its own worker thread name and
 * keep the same notification.
 */
package com.lorrerel.joker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and
 * broadcasts SAVED or ERROR. Started as a foreground service, and so is its subclass
 * AudioCacheUpdater.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On AudioCacheService's channel, which exists once that service has started this one.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // startForeground is called straight away in onCreate, because a service started as a
        // foreground service must call it promptly.
        startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("com.lorrerel.joker.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(id);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(id));
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorrerel.joker.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lorrerel.joker.extra.FILENAME", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
