/*
 * Checks Playlist on its own: expansion through PlaylistExpander, a save and load round trip
 * through PlaylistLoader, shuffle, list comparison and index wrapping. list() builds FILE tracks
 * whose uri, title and description are all the given string.
 */
package com.lorrerel.joker;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "FILE");
        return expander.expand(uris, uris, uris, types).build();
    }

    @Test
    public void expansionReplacesABundledPlaylistByItsEntriesAndKeepsTheOwner() {
        // Built first with the app under id "list" and owner "Owner"; the later expansion of the
        // same id comes back with this owner, as the last assertions check.
        Playlist.PlaylistExpander screenSide = new Playlist.PlaylistExpander(app);
        screenSide.id = "list";
        screenSide.ownerClass = "Owner";
        screenSide.build();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "name");
        // The selected index set before expanding becomes the built list's current index, here 2.
        expander.selectedIndex = 2;
        // Two entries become three tracks because the PLAYLIST entry tones.m3u is replaced by the
        // tracks it lists. The ASSET entry tone_a.wav ends at index 2 and is flagged as an asset.
        Playlist expanded = expander.expand(new String[]{"tone_a.wav", "tones.m3u"}, new String[]{"A", "More"},
                new String[]{"a", "more"}, new String[]{"ASSET", "PLAYLIST"}).build();
        assertEquals(3, expanded.size());
        assertEquals("Tone C", expanded.getItem(1).title);
        assertEquals("tone_a.wav", expanded.getItem(2).uri);
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals("Owner", expanded.ownerClass);
        assertEquals(2, expanded.getCurrentIndex());
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", null);
        // Cancelling before the expansion makes build() return null, and the expander still
        // reports that it was cancelled.
        expander.cancel();
        assertNull(expander.expand(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"FILE"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void aSavedListLoadsBackWithItsState() throws Exception {
        Playlist saved = list("list", "a", "b");
        saved.ownerClass = "Owner";
        saved.setCurrentIndex(1);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before the save, so the loader's timestamp must be at least this value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loaded.matches(saved));
        assertEquals("Owner", loaded.ownerClass);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aMissingFileThrowsAndAnUnreadableOneFails() throws Exception {
        // A missing file throws FileNotFoundException, which the managers report as NOT_FOUND; an
        // unreadable file does not throw but sets hasFailed().
        try {
            new Playlist.PlaylistLoader().load(app, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers
        }
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndComparisonsTellListsApart() {
        Playlist playlist = list("list", "a", "b", "c", "d", "e", "f", "g", "h");
        // Index 3 is "d"; the shuffle must keep "d" current and the list must stay the same list
        // as the unshuffled copy.
        playlist.setCurrentIndex(3);
        Playlist copy = list("list", "a", "b", "c", "d", "e", "f", "g", "h");
        assertTrue(playlist.matches(copy));
        playlist.shuffle();
        assertEquals("d", playlist.getCurrentItem().uri);
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSamePlaylist(null));
        // A null list or a list with another id never counts as the same list.
        assertFalse(playlist.isSamePlaylist(list("other", "a")));
        // Only ties hasSameTracks to matches for the same pair, whatever order the shuffle
        // produced.
        assertEquals(playlist.hasSameTracks(copy), playlist.matches(copy));
    }

    @Test
    public void previousAndNextWrapAround() {
        Playlist playlist = list("list", "a", "b");
        // In a fresh two-track list the first advance lands on index 0, previous wraps from 0 to 1
        // and the next advance wraps from 1 back to 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Out-of-range indexes such as 2 here or -1 below return null rather than throwing.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getUrl(-1));
    }
}
