/*
 * Drives one AudioService, kept by a Host, through start commands and the static playlist
 * callbacks, then runs the host until started services and main-thread messages settle before each
 * assertion. Playlists are built by list(), in which every uri is also the track's title and
 * description, so the current title is the uri, as with "b2".
 */
package com.lorrerel.joker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Host host = new Host();
    private final AudioService audio = host.audio();

    /**
     * The owner is passed to the expander and also set as ownerClass on the built list. The types
     * array is filled with "FILE" to match the uris one for one, since expand takes four parallel
     * arrays.
     */
    private static Playlist list(String owner, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "FILE");
        Playlist playlist = new Playlist.PlaylistExpander(owner, null).expand(uris, uris, uris, types).build();
        playlist.ownerClass = owner;
        return playlist;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Builds an explicit start intent for AudioService under the service's own play action,
     * carrying the wanted track index.
     */
    private Intent play(int index) {
        return new Intent(audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.lorrerel.joker.extra.TRACK_INDEX", index);
    }

    @Test
    public void aTrackOfAListTheServiceDoesNotHoldPlaysOnceTheListIsLoaded() {
        // The service holds list "A" while the request names list "B", so it cannot play track 1
        // yet: it fires the attached load intent and stays Stopped.
        audio.setPlaylist(list("A", "a1"));
        Intent load = new Intent("load", null, host.app, SetRingtoneService.class);
        Intent request = play(1).putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", "B")
                .putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, 0));
        audio.onStartCommand(request, 0, 1);
        assertEquals("load", shadowOf(host.app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        // A loaded list with another owner ("C") is not the awaited one and leaves playback
        // stopped.
        AudioService.onPlaylistLoaded(list("C", "c1", "c2"));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Once "B" arrives, the pending request plays its index 1, which is "b2".
        AudioService.onPlaylistLoaded(list("B", "b1", "b2"));
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("b2", audio.getCurrentTitle());

        // an expansion of the awaited list drops the request
        audio.onStartCommand(request, 0, 1);
        // The request is pending again, and an expansion of "B" clears it, so the later load of
        // "B" with x1 and x2 starts nothing and "b2" stays current.
        AudioService.onPlaylistExpanded(list("B", "b1"));
        host.run();
        AudioService.onPlaylistLoaded(list("B", "x1", "x2"));
        host.run();
        assertEquals("b2", audio.getCurrentTitle());
    }

    @Test
    public void anUnplayableTrackStopsAndIsReported() {
        List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE"));
            }
        }, filter("com.lorrerel.joker.broadcast.ERROR"));
        // Every MediaPlayer given the data source "broken" throws this IOException, so preparing
        // that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("broken"), new IOException("unreadable"));
        audio.setPlaylist(list("A", "broken"));
        audio.onStartCommand(play(0), 0, 1);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // The error broadcast formats the string resource with the track's uri, and the service
        // ends Stopped rather than paused.
        assertEquals(host.app.getString(R.string.error_playing_track, "broken"), errors.get(0));
    }
}
