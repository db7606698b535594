/*
 * Runs on the IntentService worker thread, one request at a time. It reads the track, the asset
 * folder and the sound type from the intent, copies the audio into a new MediaStore audio entry,
 * and makes that entry's URI the default for the type. On Android Q and later the MediaStore
 * creates the file and copy writes into its stream. Before Q, the file is written under the public
 * directory first and then registered by its path. Every request ends with exactly one local
 * broadcast, either RINGTONE_SET or ERROR.
 */
package com.lorrerel.joker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into
 * the public folder of that type through the MediaStore and sets it with RingtoneManager.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lorrerel.joker.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless the entry was inserted and set as the default, so every failure still
        // gets an answer.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int soundType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than ringtone or notification, not only TYPE_ALARM, selects the
            // alarms folder.
            String dirName = soundType == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The file name is the last path segment: a uri ending in /a/song.mp3 gives song.mp3.
            // With no slash, lastIndexOf returns -1 and the whole uri is used.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the name's extension; an unknown extension falls back to
            // audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the MediaStore makes the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(item, folder, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // isDirectory is checked first, so mkdirs runs only when the folder is absent;
                // mkdirs also returns false when the folder already exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                copy(item, folder, new FileOutputStream(file));
                // Before Q, the entry points at the already written file through its DATA path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, soundType, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Every category of an intent must be in a receiver's filter, so listeners need
        // CATEGORY_DEFAULT in theirs to receive this.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track's audio: a bundled track from the assets, a web track from its address,
     * anything else from its file.
     */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isWebLink()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // Both streams are closed when the copy ends or fails, including the output stream opened
        // by the caller.
        try (InputStream source = in; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
