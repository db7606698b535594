/*
 * Runs the same tasks against every audio screen class as a user would reach them: opening the
 * screen, tapping rows and controls, choosing options and long-press items, then checking the
 * shared AudioService and AudioCacheService, dialogs, toasts and started activities. Every action
 * is followed by Host.run() so that started services and posted messages settle first. Some tests
 * serve a station status page and tracks from a local HTTP server; the @After method releases the
 * held-back download and stops that server.
 */
package com.lorrerel.joker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of every audio screen, through the screen as the app joins it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio596787.class},
                {Audio596788.class},
                {Audio596789.class},
                {Audio596791.class},
                {Audio596792.class},
                {Audio596793.class},
                {Audio596794.class},
                {Audio596795.class},
                {Audio596796.class},
                {Audio596797.class},
                {Audio596798.class},
        });
    }

    private final Class<? extends AndromoActivity> screenClass;
    private final Host host = new Host();
    private AndromoActivity screen;
    private HttpServer server;
    /**
     * Counts hits on the status page, showing whether a second track-info look-up asked the
     * station again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back the second half of slow.wav until released or until 10 s pass.
     */
    private final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
    /**
     * Read by the server's handler threads, hence volatile; null makes the status page answer 404.
     */
    private volatile String status;

    public ScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @After
    public void stopServer() {
        // Releasing first lets a handler blocked in the latch finish before the server stops;
        // stop(0) does not wait for open exchanges.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private AndromoActivity open(Intent intent) {
        screen = host.open(screenClass, intent);
        return screen;
    }

    private AndromoActivity open() {
        return open(new Intent(host.app, screenClass));
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 480 by 4000 px so that view holders exist
        // for the rows; without a layout, findViewHolderForAdapterPosition has nothing to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    private PlaylistAdapter rows() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Selects an item of the row's long-press menu, or the row-menu group given. */
    private void rowMenu(int group, int position) {
        // The menu item's id carries the row position and its group id picks the action, the
        // numbers the tests pass: 6 track info, 1 to 3 the sounds, 4 share, 11 to 19 playback and
        // cache.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private Menu longPress(int position) {
        // Builds the row's context menu as a long press would, so the tests can see which groups
        // it offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void play(int position) {
        row(position).performClick();
        host.run();
    }

    /**
     * Serves on 127.0.0.1: the Shoutcast status page (404 while status is null), a track, and a
     * track whose second half waits for the release latch.
     * @return the server's address
     */
    private String serve() throws Exception {
        // Port 0 takes a free port, and a cached thread pool keeps the blocked slow.wav handler
        // from stalling the other paths.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            reply(exchange, status == null ? 404 : 200, "text/html", status == null ? "" : status);
        });
        server.createContext("/track.wav", exchange -> reply(exchange, 200, "audio/x-wav", "RIFF"));
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A response length of 0 means a chunked body: 100 bytes are flushed at once, and the
            // next 100 follow only after release.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
                out.flush();
                release.await(10, java.util.concurrent.TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, String body)
            throws java.io.IOException {
        // The length sent is that of the UTF-8 bytes, which can differ from the string's length.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private AudioItem liveItem(int position, String url) {
        // The adapter's item is changed in place, so the screen's next action on that row treats
        // it as a live stream at url.
        AudioItem item = rows().getItem(position);
        item.source = AudioItem.Source.LIVE;
        item.uri = url;
        return item;
    }

    /**
     * Presses OK on the track-info dialog. Robolectric prepares a managed dialog only when it
     * creates it, so the dialog is also removed, for the next showDialog to prepare it again.
     */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        screen.removeDialog(2);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so the tests can compare hidden and empty fields the same
        // way.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void launcherOpensTheScreenWithItsRows() {
        Activity launcher = host.open(MainActivity.class, new Intent(host.app, MainActivity.class));
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row's position in the launcher list equals the screen's index in
        // MainActivity.SCREENS.
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
        assertEquals(host.app.getString(titleOf()), list.getItemAtPosition(index));
        list.performItemClick(null, index, index);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());

        open(started);
        String[] titles = host.app.getResources().getStringArray(array("_track_titles"));
        // Later tests use rows 0 and 1, so each screen must show at least two, and the first row
        // carries the first entry of its title array.
        assertTrue(rows().getItemCount() >= 2);
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    private int titleOf() {
        return host.app.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title", "string",
                host.app.getPackageName());
    }

    private int array(String suffix) {
        return host.app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array",
                host.app.getPackageName());
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        // android.R.id.home is the Up item of the action bar.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        open();
        play(1);
        AudioService audio = host.audio();
        assertTrue(audio.isPlaying());
        assertEquals(rows().getItem(1).title, audio.getCurrentItem().title);
        assertEquals(rows().getItem(1).title, text(R.id.track_title));
        // Host.DURATION_MS is 3000, shown as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPlayResume() {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertEquals(rows().getItem(0).title, host.audio().getCurrentTitle());
    }

    @Test
    public void stopFromTheMenu() {
        open();
        play(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousPlayTheNeighboursOrMoveTheSelection() {
        open();
        // With nothing playing, next plays row 0; a second next plays row 1 and prev goes back to
        // row 0.
        click(R.id.next);
        assertEquals(rows().getItem(0).title, host.audio().getCurrentTitle());
        click(R.id.next);
        assertEquals(rows().getItem(1).title, host.audio().getCurrentTitle());
        click(R.id.prev);
        assertEquals(rows().getItem(0).title, host.audio().getCurrentTitle());

        // while the service plays another list, only the selection moves
        Playlist own = host.audio().getPlaylist();
        Playlist other = new Playlist.PlaylistExpander("other", null).build();
        host.audio().setPlaylist(other);
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        assertEquals(other, host.audio().getPlaylist());
    }

    @Test
    public void seekingMovesThePlayer() {
        open();
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-made change of the seek bar to 1500 ms moves the player there, and the current
        // time shows whole seconds, "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, host.audio().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        open();
        // The first tap on the repeat indicator gives ONE_TRACK with a toast; the shuffle
        // indicator then flips SHUFFLE back to SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        menu(R.id.repeat_mode_all);

        // The screen is opened again, so the menu checks below must come from the remembered modes
        // and not from this instance.
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu lets the screen set the checked states on the shadow's
        // menu.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        open();
        int last = rows().getItemCount() - 1;
        play(last);
        // Idling 3100 ms passes the 3000 ms end of the last track; with the default repeat mode
        // playback stops, with repeat all it wraps to row 0, and with repeat one row 0 plays
        // again.
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());

        menu(R.id.repeat_mode_all);
        play(last);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
        assertEquals(rows().getItem(0).title, host.audio().getCurrentTitle());

        menu(R.id.repeat_mode_single);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
        assertEquals(rows().getItem(0).title, host.audio().getCurrentTitle());
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() {
        open();
        // Item 6 of the long-press menu opens the track info, whose tags come from Host's fake
        // metadata.
        assertTrue(screen.onContextItemSelected(find(longPress(0), 6)));
        host.run();
        assertEquals(rows().getItem(0).title, dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
    }

    private static MenuItem find(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        open();
        // The status page returns comma-separated fields; the dialog title must end with the last
        // field and the bitrate line must show 128.
        status = "<html><body>12,1,30,100,9,128,Morning show</body></html>";
        liveItem(0, serve() + "stream");
        rowMenu(6, 0);
        assertTrue(dialogText(R.id.title_text).endsWith("Morning show"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        open();
        // While status is null the page answers 404, so the title falls back to the row's title
        // and the station text stays empty.
        AudioItem live = liveItem(0, serve() + "stream");
        rowMenu(6, 0);
        assertEquals(live.title, dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        closeTrackInfo();
        rowMenu(6, 0);
        // The second look-up for the same item makes no new request, so the count stays at 1.
        assertEquals(1, requests.get());
        closeTrackInfo();

        // A uri that names no bundled file leaves the artist empty while the title still shows.
        AudioItem missing = rows().getItem(1);
        missing.uri = "missing.wav";
        rowMenu(6, 1);
        assertEquals(missing.title, dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));

        // Dialog 3 shown with no look-up result gives the unable_to_get_track_info toast.
        screen.showDialog(3);
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoSurvivesARotationWhileThePlaylistLoads() {
        ActivityController<? extends AndromoActivity> controller =
                Robolectric.buildActivity(screenClass, new Intent(host.app, screenClass)).setup();
        screen = controller.get();
        host.run();
        // the look-up is still running when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        rowMenu(6, 0);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        screen = controller.recreate().get();
        // as the system restores the spinner: Robolectric keeps no managed dialog across the turn
        screen.showDialog(3);
        host.run();
        assertEquals(rows().getItem(0).title, dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the app-op mode of WRITE_SETTINGS for this package, which decides whether the
        // screen may write system settings.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                        host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED
                                : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void soundsAreSetThroughThePermissionFlows() {
        open();
        canWriteSettings(false);
        // Without write-settings access, group 2 shows a rationale whose OK button opens the
        // system's write-settings page for this package.
        rowMenu(2, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lorrerel.joker", settings.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // no storage permission yet: the system asks, and the answer sets the sound
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        rowMenu(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundRefusals() {
        open();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWriteSettings(true);
        // Port 1 is not served; the live source alone must make the ringtone request be refused
        // with a toast.
        liveItem(0, "http://127.0.0.1:1/live");
        rowMenu(1, 0);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // With no phone, the ringtone item (group 1) is left out of the long-press menu and asking
        // for it anyway gives the Wi-Fi toast.
        shadowOf((TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(find(longPress(1), 1));
        rowMenu(1, 1);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Removed storage refuses the alarm sound with a toast and leaves the alarm unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(3, 1);
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromTheRowAndTheOptionsMenu() {
        open();
        String title = rows().getItem(0).title;
        // Group 4 shares row 0's title; the options menu then shares the track that is playing,
        // row 1.
        rowMenu(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(host.app.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));

        play(1);
        menu(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, rows().getItem(1).title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() {
        open();
        // With nothing played yet, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsSavesAndReloads() {
        open();
        // The refresh item exists only when the bundled arrays hold something to expand; screens
        // without it end here.
        boolean expandable = Playlist.isExpandable(host.app, array("_track_types"), array("_track_files"));
        Menu options = shadowOf(screen).getOptionsMenu();
        assertEquals(expandable, options.findItem(R.id.refresh) != null);
        if (!expandable) {
            return;
        }
        // the bundled .m3u is listed by its entries, in place of the PLAYLIST row
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < rows().getItemCount(); i++) {
            titles.add(rows().getItem(i).title);
        }
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone A again"), titles);
        int count = rows().getItemCount();
        // Refreshing expands, saves and reloads without changing the row count, and reopening
        // after finish() loads the saved list with the same count.
        menu(R.id.refresh);
        assertEquals(count, rows().getItemCount());
        screen.finish();
        open();
        assertEquals(count, rows().getItemCount());
    }

    @Test
    public void rowMenuPlayPauseRewindAndStop() {
        open();
        // Group 14 plays row 1, 16 pauses, and 18 rewinds the position from 2000 to 0.
        rowMenu(14, 1);
        assertEquals(rows().getItem(1).title, host.audio().getCurrentTitle());
        rowMenu(16, 1);
        assertTrue(host.audio().isPaused());
        host.audio().seekTo(2000);
        rowMenu(18, 1);
        assertEquals(0, host.audio().getPosition());
        // Group 17 on row 0, which is not the current track, leaves the pause alone; on row 1, the
        // current track, it stops.
        rowMenu(17, 0);
        assertTrue(host.audio().isPaused());
        rowMenu(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
    }

    @Test
    public void rowMenuCacheHandlers() throws Exception {
        open();
        String base = serve();
        AudioItem item = rows().getItem(0);
        item.source = AudioItem.Source.URL;
        item.uri = base + "track.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 downloads the track into the cache and group 19 deletes the cached file; both
        // finish on other threads, hence await.
        rowMenu(12, 0);
        host.await(() -> cache.isCached(item.uri));
        java.io.File file = new java.io.File(cache.getFilePath(item.uri));
        assertTrue(file.exists());
        rowMenu(19, 0);
        host.await(() -> !file.exists());

        // Group 11 plays the item from the cache, so the service is not streaming.
        rowMenu(11, 0);
        host.await(() -> host.audio().isPlaying());
        assertEquals(item.title, host.audio().getCurrentTitle());
        assertFalse(host.audio().isStreaming());

        AudioItem slow = rows().getItem(1);
        slow.source = AudioItem.Source.URL;
        slow.uri = base + "slow.wav";
        // slow.wav stays DOWNLOADING until release; group 13 cancels it, and releasing lets the
        // handler finish so the state can reach CANCELLED.
        rowMenu(12, 1);
        host.await(() -> cache.getItem(slow.uri).state == CacheItem.CacheState.DOWNLOADING);
        rowMenu(13, 1);
        release.countDown();
        host.await(() -> cache.getItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void autoPlayTrackFromTheLaunchingIntent() {
        // The AutoPlayTrack extra makes the screen play row 1 as soon as it opens.
        open(new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1));
        assertTrue(host.audio().isPlaying());
        assertEquals(rows().getItem(1).title, host.audio().getCurrentTitle());
    }

    @Test
    public void theNotificationOpensTheScreen() {
        open();
        play(0);
        Notification notification = shadowOf(host.audio()).getLastForegroundNotification();
        // The foreground notification's tap intent reopens this screen and marks the start as
        // coming from the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }
}
