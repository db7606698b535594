/*
 * Runs the same load, expand and save checks against every screen's PlaylistManager, reaching its
 * static members by reflection. Each test instance registers a local receiver for the manager's
 * five broadcasts under the manager's action prefix. Intents go through startService and
 * Host.run(), which handles them on the test thread, and the tests then compare the last broadcast
 * and the status the manager saved.
 */
package com.lorrerel.joker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The jobs every screen's PlaylistManager does for it: load, expand, save.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The class name is the parameter, so "{0}" names each run after its manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audio596787_PlaylistManager.class},
                {Audio596788_PlaylistManager.class},
                {Audio596789_PlaylistManager.class},
                {Audio596791_PlaylistManager.class},
                {Audio596792_PlaylistManager.class},
                {Audio596793_PlaylistManager.class},
                {Audio596794_PlaylistManager.class},
                {Audio596795_PlaylistManager.class},
                {Audio596796_PlaylistManager.class},
                {Audio596797_PlaylistManager.class},
                {Audio596798_PlaylistManager.class},
        });
    }

    /**
     * Common prefix of the extras that both the intents sent and the broadcasts received use.
     */
    private static final String E = "com.lorrerel.joker.PlaylistManager.extra.";

    private final Class<?> manager;
    private final String screen;
    private final String prefix;
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<?> manager) throws Exception {
        this.manager = manager;
        // The screen's name, for example Audio596787 from Audio596787_PlaylistManager, prefixes
        // its array resources and the list ids.
        this.screen = manager.getSimpleName().replace("_PlaylistManager", "");
        // Actions are sent as prefix plus "action." and broadcasts arrive as prefix plus
        // "broadcast.", so the prefix is read from the manager itself.
        this.prefix = (String) call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An IntentFilter rejects an intent carrying a category the filter lacks, so the default
        // category is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Takes the first declared method with the given name and parameter count and invokes it with
     * a null receiver, so only static methods work and overloads of equal arity are not told
     * apart.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Strips the prefix and appends the STATUS extra, giving for example
     * "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", or "... null" when the broadcast has no status.
     * It throws when nothing has been received.
     */
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        return intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(E + "STATUS");
    }

    private PlaylistStatus status() throws Exception {
        // The status is read through a plain ContextWrapper around the application.
        return (PlaylistStatus) call("readStatus", new ContextWrapper(host.app));
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    private int array(String name) {
        // Resolves for example Audio596787_track_files; getIdentifier gives 0 when no such array
        // exists.
        return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
    }

    /**
     * Asks the manager to expand the screen's four bundled arrays and to save the result as
     * list.json once expanded.
     */
    private Intent expand() {
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(E + "FILES_RES_ID", array("files"))
                .putExtra(E + "TITLES_RES_ID", array("titles"))
                .putExtra(E + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(E + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(E + "FILENAME", "list.json")
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Adds a maximum age in milliseconds to the manager's own load intent; a saved list older than
     * this comes back STALE.
     */
    private Intent load(long maxAge) throws Exception {
        return ((Intent) call("createLoadIntent", host.app, "list.json")).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void withoutASavedListTheLoadReportsNotFound() throws Exception {
        send(load(0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void aFileThatIsNoSavedListFailsTheLoad() throws Exception {
        Files.write(new File(host.app.getFilesDir(), "list.json").toPath(), "no list".getBytes());
        send(load(0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        // A current list must be present so that the expansion has something to cancel.
        call("setCurrentPlaylist", new Playlist.PlaylistExpander(screen + "/list", null).build());
        Service service = Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
        // CANCEL reaches onStartCommand on the same instance that then handles the expand, so the
        // expand sees the cancel and yields exactly one broadcast.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager), 0, 1);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is called directly instead of through startService, so the expand runs on
        // this instance rather than on a fresh one that never saw the cancel.
        handle.invoke(service, expand());
        host.run();
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anExpandedListIsSavedAndLoadsFreshUntilItIsStale() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.id = screen + "/list";
        builder.ownerClass = screen;
        // The list is given the screen's id and owner so that the reload below can be checked
        // against them.
        call("setCurrentPlaylist", builder.build());
        send(expand());
        assertEquals("broadcast.PLAYLIST_SAVED null", last());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(screen + "/list", expanded.id);

        // The (Object) cast passes one null argument instead of a null varargs array; clearing the
        // list makes the load read the file.
        call("setCurrentPlaylist", (Object) null);
        // 86400000 ms is one day, so the file saved just before loads as FRESH, with the same size
        // and owner.
        send(load(86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED null", last());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals(expanded.size(), loaded.size());
        assertEquals(screen, loaded.ownerClass);

        // Sleeping 5 ms makes the file older than the 1 ms limit of the next load, so it reports
        // STALE.
        Thread.sleep(5);
        send(load(1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
    }

    @Test
    public void withoutAListToExpandTheExpansionFails() throws Exception {
        // With no current list the expand broadcasts ERROR_EXPANDING and leaves the current list
        // null.
        call("setCurrentPlaylist", (Object) null);
        send(expand());
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
        assertNull(call("getCurrentPlaylist"));
    }
}
