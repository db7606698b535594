/*
 * Holds the tracks and playback settings of one list, with index moves that wrap at both ends and
 * a shuffle that keeps the current track. PlaylistExpander builds a Playlist from four parallel
 * string arrays, optionally replacing bundled .m3u assets with their entries, and remembers each
 * list's owner class by id so rebuilt lists keep it. PlaylistLoader writes a Playlist as one JSON
 * object to a private app file and reads it back, and load must succeed before getPlaylist. Both
 * helpers take cancel requests from other threads through volatile state checked between entries
 * or lines.
 */
package com.lorrerel.joker;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks, shared as one instance by a screen, the AudioService and the screen's
 * PlaylistManager.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Shared by every list, so each shuffle order depends on all earlier shuffles since the last
     * prepare().
     */
    private static Random random = new Random();

    /**
     * The list passed in is used as is, not copied; build passes a fresh copy, and shuffle
     * reorders it in place.
     */
    private final List<AudioItem> items;

    /** playlist id, the same string for every build of one screen's list */
    String id;
    /** display name */
    String name;
    /** class name of the screen that owns the list */
    String ownerClass;
    /** asset sub-folder of the bundled tracks; null or "" for the assets root */
    String folder;
    /** the current index, -1 for none */
    int selectedIndex = -1;
    /** the position in the current track, ms */
    int playbackPosition;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Reseeds the shuffle order before a screen compares its list with the service's.
     */
    static void prepare() {
        // A new, unseeded Random gives fresh orders to the next shuffles.
        random = new Random();
    }

    /**
     * @return true if the arrays hold a bundled playlist, which the PlaylistManager must expand
     */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // Looks only at indices that both arrays have; an unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.valueOf(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /**
     * @return true if the other list is the same playlist, by id
     */
    boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true if the other list is this list, or the same playlist with the same tracks
     */
    boolean matches(Playlist other) {
        // Identity is checked first, so a list always matches itself, even with a null id.
        return other == this || (isSamePlaylist(other) && hasSameTracks(other));
    }

    /**
     * @return true if the other list holds the same tracks in the same order
     */
    boolean hasSameTracks(Playlist other) {
        // Lists of different lengths differ at once; otherwise items are compared in pairs with
        // AudioItem.isSameTrackAs.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrackAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // indexOf finds the first item equal to the old current one; with no current item the
            // index is left unchanged.
            selectedIndex = items.indexOf(current);
        }
    }

    int getCurrentIndex() {
        return selectedIndex;
    }

    void setCurrentIndex(int index) {
        selectedIndex = index;
    }

    /**
     * @return the item at the index, or null if the index is out of range
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(selectedIndex);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1; the first item with an equal uri wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == selectedIndex;
    }

    /**
     * Moves to the previous track; from the first track to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            // With 5 tracks, index 3 goes to 2 and index 0 or -1 goes to 4; an empty list keeps
            // its index.
            selectedIndex = (selectedIndex <= 0 ? items.size() : selectedIndex) - 1;
        }
    }

    /**
     * Moves to the next track; from the last track to the first.
     */
    void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // With 5 tracks, -1 goes to 0 and 4 goes to 0; an index past the end wraps by
            // remainder.
            selectedIndex = (selectedIndex + 1) % items.size();
        }
    }

    /**
     * @return the uri of the item at the index, or null if the index is out of range
     */
    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Builds a list: on a screen from its resource arrays, in a PlaylistManager by expanding the
     * bundled playlists that the arrays name.
     */
    public static class PlaylistExpander {

        /** owner class by playlist id, so an expanded list keeps its owner */
        private static final Map<String, String> owners = new ConcurrentHashMap<>();
        /** reads the bundled playlists; set by the screen-side constructor */
        private static Context appContext;

        /**
         * The caller sets these fields before build, which copies them onto the new list.
         */
        String id;
        String name;
        String ownerClass;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * -1 means no current track, the same as Playlist's default.
         */
        int selectedIndex = -1;
        int playbackPosition;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the state queries may come from another thread while
         * expand blocks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean done;

        public PlaylistExpander(Context context) {
            // Only the application context is kept, in a static field shared by all expanders, so
            // expanders made with the other constructor can read assets too.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string arrays, as they are.
         */
        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are parallel; files sets the count, so the other arrays need at
            // least as many entries.
            Resources res = context.getResources();
            add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds the tracks of the arrays, each bundled playlist replaced by its entries. Blocks;
         * cancel() stops it between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // isPending is true only before expand starts and while no cancel has been made.
            running = true;
            try {
                add(files, titles, descriptions, trackTypes, true);
            } finally {
                running = false;
                // Set in finally, so a failed or cancelled expand still counts as finished.
                done = true;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Cancel is checked before each entry; tracks added so far stay in items.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A type name that is not in AudioItem.Source throws IllegalArgumentException and
                // ends the whole build.
                AudioItem.Source source = AudioItem.Source.valueOf(types[i]);
                if (expand && source == AudioItem.Source.PLAYLIST) {
                    // Only expand opens playlists; withResources adds a PLAYLIST entry as a single
                    // item.
                    addEntries(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
        }

        /**
         * Adds the entries of a bundled .m3u playlist: a title from each #EXTINF line, web
         * addresses as URL tracks and other entries as assets. An unreadable playlist adds nothing.
         */
        private void addEntries(String file) {
            // If no expander was ever made from a Context, playlists expand to nothing.
            if (appContext == null) {
                return;
            }
            // file is an asset path, relative to the assets root.
            try (InputStream in = appContext.getAssets().open(file)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // From "#EXTINF:123,Artist - Song" the title is "Artist - Song"; with no
                        // comma, indexOf gives -1 and the whole trimmed line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Only http and https lines become URL tracks; every other entry is taken
                        // as an asset path.
                        AudioItem.Source source = line.startsWith("http://") || line.startsWith("https://")
                                ? AudioItem.Source.URL : AudioItem.Source.ASSET;
                        items.add(new AudioItem(line, title != null ? title : line, "", source));
                        // A title belongs only to the next entry, and an entry with no #EXTINF of
                        // its own uses its own text as title.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // A missing asset or read error keeps the entries already added.
                e.printStackTrace();
            }
        }

        /**
         * @return the list built, or null if it was cancelled or is empty
         */
        Playlist build() {
            // An expand that finished with no tracks gives null, but withResources alone never
            // sets done, so it can build an empty list.
            if (cancelled || (done && items.isEmpty())) {
                return null;
            }
            // The list gets its own copy of the items list, so later adds to this expander do not
            // reach it.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            if (id != null && ownerClass != null) {
                // A builder that knows the owner records it under the id for later builds.
                owners.put(id, ownerClass);
            }
            // The builder's own owner wins; otherwise the owner recorded for the id, or null.
            playlist.ownerClass = ownerClass != null ? ownerClass : (id != null ? owners.get(id) : null);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.selectedIndex = selectedIndex;
            playlist.playbackPosition = playbackPosition;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a list to a file in the app's files directory and reads it back, with its save time.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** assigning CANCELLED stops a running job */
        volatile LoadState state = LoadState.PENDING;
        /** when the file read was saved, ms since the epoch */
        long timestamp;

        /**
         * Set only by the one-argument constructor; it is what save writes.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by load once the text is valid JSON; getPlaylist reads it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved list. A file that is not a saved list fails without an exception.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A CANCELLED assigned after this point is seen before the next line is appended.
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // openFileInput reads from the app's private files directory.
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (state == LoadState.CANCELLED) {
                        // A cancel returns without throwing, leaving the state CANCELLED and json
                        // unset.
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // Read errors set FAILED and reach the caller.
                state = LoadState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // Text that parses but has no numeric timestamp also fails, though json stays set.
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // finish keeps CANCELLED if it was assigned meanwhile.
                finish(LoadState.FAILED);
            }
        }

        /**
         * @return the list read by load
         */
        Playlist getPlaylist(Context context) {
            try {
                // Needs json from load; missing items, source, selectedIndex, playbackPosition or
                // mode names, or an unknown enum name, give null.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Keys that save left out come back as null through the null fallback, since
                    // Android's JSONObject.put with a null value writes no key.
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist list = new Playlist(items);
                list.id = json.optString("id", null);
                list.name = json.optString("name", null);
                list.ownerClass = json.optString("ownerClass", null);
                list.folder = json.optString("folder", null);
                // The index and position are restored as saved, without checking them against the
                // item count.
                list.selectedIndex = json.getInt("selectedIndex");
                list.playbackPosition = json.getInt("playbackPosition");
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return list;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject root = new JSONObject();
                // The save time, read back by load into timestamp.
                root.put("timestamp", System.currentTimeMillis());
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("ownerClass", playlist.ownerClass);
                root.put("folder", playlist.folder);
                root.put("selectedIndex", playlist.selectedIndex);
                root.put("playbackPosition", playlist.playbackPosition);
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                root.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes("UTF-8"));
                }
                // DONE is set only after the try block has closed the stream.
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        private void finish(LoadState result) {
            // Once assigned, CANCELLED is never replaced by a result.
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
