/*
 * Shows a bundled audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, which owns the player; the activity mostly sends it intents and mirrors its state.
 * The list is either built at once from resource arrays or loaded and expanded by a
 * PlaylistManager service that answers through local broadcasts. Each new list is handed to the
 * AudioService in a way that keeps its current track. Service broadcasts and a one-second progress
 * runnable keep the seek bar, times, title and play/pause buttons in step, but only while the
 * service is on this activity's playlist. A context menu offers per-track actions: setting
 * ringtones behind two permission steps, sharing, caching and track info. Track info is fetched
 * behind a progress dialog, and its fields survive recreation through the instance state.
 * Bindings, receivers and a cache sync task are set up in onStart and torn down in onStop.
 */
package com.lorrerel.joker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the click listener for the control buttons and the adapter's item-click
 * and context-menu interfaces. refreshPlaylistView hands this activity to the PlaylistAdapter
 * constructor three times, so the adapter can call back into it.
 */
public class Audio596794 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // preference keys
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * This key and the next one are written by savePlaylistState to the activity-private
     * preferences from getPreferences. The list index that refreshPlaylistView reads back lives in
     * the same file. Shuffle and repeat live in the separate file returned by getPrefs.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // request codes
    private static final int REQUEST_DOES_NOT_REQUIRE_PERMISSION = -1;
    /**
     * 1 to 3 serve as both the pending action and the permission request code; 50 is kept apart
     * from them for the write-settings screen result.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the write-settings screen. onActivityResult acts only
     * on this code, but still hands every result, this one included, on to super.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog; the two must differ.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Showing dialog 3 is what starts a metadata fetch, because onPrepareDialog launches the task
     * for pendingItem. showTrackInfo removes dialog 3 before it shows dialog 2.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Resource id of the app name used in share text when no track text is available. -1 means not
     * yet known; onCreate fills it from AppIdentity.getLabelRes only in that case.
     */
    int fallbackTitleRes = -1;

    // pending permission request and the list position it applies to
    private int pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
    /**
     * -1 means nothing is pending. REQUEST_DOES_NOT_REQUIRE_PERMISSION has the same value, so both
     * sentinels mean the same thing.
     */
    private int pendingRequestPosition = -1;

    // The current playlist - might not be playing yet
    private Playlist playlist;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // top-level views
    protected RecyclerView playlistView;
    /**
     * Created in onCreate. refreshPlaylistView uses it to scroll back to the saved row, and
     * savePlaylistState reads the first fully visible row from it. While it is null,
     * savePlaylistState writes nothing.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the menu's refresh item only while needRefreshAction is true. Otherwise
     * onCreateOptionsMenu sets it to null and removes the item, and showRefreshAction then only
     * records refreshPending.
     */
    private MenuItem refreshMenuItem;

    // cache
    private CacheBinding cacheBinding;

    private Toast toast = null;

    // toolbar color specified by the swatch
    private int toolbarColor;

    // color used for buttons and emphasized text in the controls
    private int accentColor = -536870913;

    // color to use for tinted drawables
    private int tintColor = -536870913;

    // bound services
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop. CacheSyncTask reads it from its
     * background thread. When it is null, the caching and delete actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBindRequested turns true as soon as bindService is called, serviceBound only once
     * onServiceConnected has run. onStop unbinds when either is true, so a bind still in progress
     * is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    // UI components
    private View trackInfoView;
    /**
     * These views are looked up lazily with findViewById whenever the field is null. onStop clears
     * titleView and seekBar, and playTrackAt clears titleView, so they are found again on next
     * use.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // flags used to show what options to enable in the menus
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag is checked twice: when onCreateTrackContextMenu decides which items to add, and
     * again in onContextItemSelected before the action runs. The ringtone item additionally needs
     * telephony.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share item of the options menu, separately from shareMenuEnabled for the
     * per-track context menu. When false, onCreateOptionsMenu removes the item.
     */
    private boolean shareActionVisible = true;

    /**
     * Created on the thread that constructs the activity, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display.
     */
    private int displayRotation = -1;

    // track played automatically when the service is bound, or -1 if none
    private int autoPlayTrack = -1;

    // broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered with broadcastManager in onStart only while its
     * field is null. onStop unregisters it and sets the field to null, so one start never
     * registers a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text passed to setTrackTitle. updatePlaybackUi and the Stopped handling compare it
     * with the no_track string to decide whether the service's title may replace it. It is saved
     * and restored as StatusText.
     */
    private String statusText;

    /**
     * A new task is started each time the cache service connects; onStop cancels it and clears
     * this field.
     */
    private CacheSyncTask cacheSyncTask;

    // values for the track info dialog
    int trackInfoScrollY;
    /**
     * These strings are written by showTrackInfo and the metadata callbacks and read by
     * onPrepareDialog for dialog 2. They are saved and restored with the instance state, so the
     * dialog can be rebuilt after recreation. A null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be on screen. It is set just before showDialog and cleared
     * by the dialog's OK button and by cancel. While it is false, onPrepareDialog leaves the view
     * untouched.
     */
    boolean showingTrackInfo;

    // item for which we are currently retrieving info
    AudioItem pendingItem;

    // current metadata task
    TrackInfoTask pendingMetadataTask;

    // last HTML page we tried to get metadata from
    volatile String lastBadHtml;

    // True if the playlist can be expanded from the bundled resources
    private boolean playlistExpandable;

    // True if the first track should be played once the playlist and service are ready
    private boolean pendingPlaylistRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    // True if the refresh progress should be shown once the refresh menu item exists
    private boolean refreshPending;

    // true if the refresh action should be shown
    private boolean needRefreshAction;

    // blinks the current time while paused
    private boolean blinkVisible = false;
    /**
     * The tick reads currentTimeView, which stays null until setCurrentTime first looks it up, so
     * ticks before then change nothing. stopTimeBlink makes the time visible again after the timer
     * stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility, so the time shows and hides on alternate ticks
                // while paused.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared by the START bind in onStart and by the bind with a play intent in playTrackAt.
     * onStop unbinds it when either flag shows that a bind was made.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder, so this connection must only be used with
            // services that return one. audioService can still be null afterwards, and every use
            // below checks it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // initialize the UI
            updatePlaybackUi();

            // start blinking if we missed the PAUSED state because we were not yet bound
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Both the shown list and the service are needed. With either missing there is no
            // handover and no autoplay here; refreshPlaylistView acts on autoPlayTrack once both
            // exist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service list with items is shared when isSamePlaylist reports it is this
                // playlist. The activity adopts that instance, so its current index and state are
                // the service's. A service list from another playlist is left alone and keeps
                // playing.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // use the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // startIndex goes back to 0 and autoStart is turned off whenever the
                        // service's list is kept or replaced here. Handing over a list therefore
                        // never starts playback by itself; only playTrackAt below does.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is null until refreshPlaylistView attaches one. A later
                        // refresh then picks up the adopted list through the playlist field.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list, or an empty one, so it gets the shown list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // start playing the requested track
                if (autoPlayTrack >= 0) {
                    // serviceBound is already true at this point, so playTrackAt refreshes the UI
                    // instead of binding a second time.
                    playTrackAt(autoPlayTrack);
                    // Both requests are cleared once acted on, so a later rebind from onStart does
                    // not replay a track. autoPlayTrack, taken from the launching intent, wins
                    // over a pending refresh.
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh) {
                    // Reached only when no explicit track was asked for; a refresh plays from the
                    // top.
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // update the shuffle/repeat indicators from the preferences
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast the same way as for the audio service, so the cache service must
            // also return a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // The shared cache is selected before this activity's own cache file is merged into
            // it.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio596794_cache.dat");
            // A new CacheSyncTask is made on every connect, only after setCurrentCache and
            // mergeCache have run. onStop cancels whichever task the field holds at that time.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596794.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The binding is dropped along with the connection.
            cacheBinding = null;
        }
    };

    /**
     * Updates the screen with the progress through the current track.
     */
    private Runnable progressUpdater = new Runnable() {
        // It runs on the UI thread, because View.postDelayed queues it on the seek bar's handler,
        // so it may touch the seek bar and the time view directly.
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service is playing. Once playback stops,
            // updatePlaybackUi has to start it again.
            if (audioService != null && seekBar != null) {
                int curPosition = audioService.getPosition();
                // -1 means the service has no position yet; the time then reads 0:00.
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    // Example: a position of 65000 becomes the bar's progress and is also
                    // formatted by TimeFormatter for the time text. The bar's maximum was set from
                    // getDuration in updatePlaybackUi, so both numbers share one scale.
                    setCurrentTime(TimeFormatter.format(curPosition));
                }
                else {
                    // Passing -1 to setProgress leaves the bar at its minimum, because ProgressBar
                    // clamps progress to its range.
                    seekBar.setProgress(curPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // still playing, so keep updating
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed answers to the base activity's hooks for this screen: not a detail screen, toolbar on,
     * and no custom window color handling.
     */
    @Override protected boolean isDetailActivity() {return false;}
    @Override protected boolean isToolbarEnabled() {return true;}
    @Override protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Build the "listening to" text for a track: the title with album, artist and year
     * if we have them, followed by the uri if the item has one.
     * @param item the track
     * @return the string to share
     */
    private String getNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "2001", and an item that is a web link
        // with uri "u". The text becomes "Song (A, 2001) u" before it is passed to listening_to.
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                // A part counts as present only when it is non-null and non-empty, so an empty
                // album is treated exactly like a missing one.
                boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
                String album = item.album;
                boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
                String artist = item.artist;
                boolean haveYear = (item.year != null) && (item.year.length() > 0);
                String year = item.year;

                // Example: title "Song", album "Live", no artist and year "1999" give "Song (Live,
                // 1999)"; with only an artist it is "Song (Artist)".
                if (haveAlbum || haveArtist || haveYear) {
                    // The parentheses are added only when at least one part is present, so a bare
                    // title never ends in empty parentheses.
                    nowPlaying += " (";

                    // nowPlaying looks like ... Title ( [Album] [, Artist] [, Year] )
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", ";
                            nowPlaying += artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            nowPlaying += artist;
                            if (haveYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        }
                        else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // isWebLink decides here, while the no-title branch below only checks that the uri is
                // non-empty.
                if (item.isWebLink()) {
                    // nowPlaying already holds the non-empty title at this point, so the uri is
                    // always separated from it by one space.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title only the uri is used; album, artist and year are ignored.
                nowPlaying = item.uri;
            }
        }
        // Always passed through listening_to, even when nothing was found and the text is empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Set the ringtone, notification or alarm sound if storage permission is granted,
     * otherwise request the permission and remember the pending request.
     * @param code the request code
     * @param position the position of the track in the list
     */
    private void requestStoragePermissionThenSet(int code, int position) {

        // Stored before any branch, because the rationale buttons, onRequestPermissionsResult and
        // onActivityResult all read these later instead of the arguments.
        pendingRequestCode = code;
        pendingRequestPosition = position;

        // There are three outcomes. An explanation comes first when the system says one should be
        // shown. Otherwise the system prompt appears straight away. If the permission is already
        // granted, the action runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell which sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio596794.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // actions were pending, but we won't be doing them
                                        pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
                                        pendingRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button clears the pending
                                // request the same way.
                                pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
                                pendingRequestPosition = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system prompt is shown at once. Its result
                // arrives in onRequestPermissionsResult with code as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {

            // permission is already granted, so do requested action
            switch (code) {
                // A code outside 1 to 3 matches no case, so nothing starts, but the pending values
                // are still cleared below.
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared in every granted case, so onActivityResult cannot run the same request a
            // second time.
            pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Tell PlaylistManager to load a saved playlist.
     * @param maxAgeMs maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMs) {
        // maxAgeMs is passed through unchanged. Callers here use 86400000, which is 24 × 60 × 60 ×
        // 1000 ms or one day, or 0.
        Intent loadIntent = new Intent("com.lorrerel.joker.Audio596794.PlaylistManager.action.LOAD",
                null, this, Audio596794_PlaylistManager.class);
        // LOAD and SAVE use the same file name, so a load reads whatever savePlaylist last wrote.
        loadIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596794_playlist.json");
        loadIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        // The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
        // by PlaylistManagerReceiver. A failed load there falls back to expanding the bundled
        // list.
        startService(loadIntent);
    }

    /**
     *  Show a dialog with detailed information about a track.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // no more tasks can be pending
        pendingMetadataTask = null;
        pendingItem = null;

        // The handler was created with the activity, so the dialog work runs on that thread
        // whichever thread calls this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // removeDialog, unlike dismissDialog, drops the managed dialog, so the next
                    // showDialog for id 3 builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // build the Shoutcast info part of the view
                    String shoutcast;
                    // Compared by reference, so callers pass ShoutcastInfo.empty() itself when
                    // there is no server info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Radio" and server name "Main" give "Radio", two line
                        // separators, then "Main".
                        trackInfoTitle = (info.getServerName().length() > 0)
                                ? (item.title + newline + newline + info.getServerName())
                                : item.title;
                        // online is read as a flag: any non-zero value shows as online.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Without server info the title is the item's title alone, and the server
                        // section is emptied so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // This dialog has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; a saved offset only applies when the dialog
                    // is restored.
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills in the sections.
                    showingTrackInfo = true;

                    // showDialog creates dialog 2 through onCreateDialog the first time; after
                    // that, onPrepareDialog fills it from the fields set above on every showing.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewMetadataHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle mode icon to reflect the mode passed in.
     * @param mode the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The indicator is part of the inflated music controls; if it is missing, nothing is
        // changed.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // The accent color marks a mode as on and the tint color as off. SHUFFLE keeps the
            // current drawable and only recolors it.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode on the playlists, update the icon and save the mode
     * to the shared preferences.
     * @param mode the shuffle mode to use
     * @param announcement text to show as a toast (null or empty string if no toast)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {

        // the playlist shown in the Activity
        Playlist showingPlaylist = playlist;
        // The mode is stored on the shown list before any reordering. shuffle runs every time
        // SHUFFLE is chosen, even if the list was already in shuffle mode.
        if (showingPlaylist != null) {
            showingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                showingPlaylist.shuffle();
            }
        }

        // the playlist used by the Service
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameTracks says it differs from the
                // shown one, so a list already shuffled above is not shuffled twice.
                if (showingPlaylist != null) {
                    if (!playingPlaylist.hasSameTracks(showingPlaylist)) {
                        playingPlaylist.shuffle();
                    }
                }
                else {
                    // With no shown list there is nothing to compare against, so the service's
                    // list is always shuffled.
                    playingPlaylist.shuffle();
                }
            }
        }

        // The icon and the stored value change even when neither list exists.
        updateShuffleIcon(mode);

        // save the value for later use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name. getShuffleMode reads it back with valueOf, so renaming
                // a constant makes old stored values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Menu selections pass null, so only a click on the shuffle indicator produces a toast.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Update the repeat mode icon to reflect the mode passed in.
     * @param mode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

            // ONE_TRACK has its own drawable; ALL_TRACKS and OFF share one and differ only in
            // color.
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode, update the icon and save the mode to the shared preferences.
     * @param mode the repeat mode to use
     * @param announcement text to show as a toast (null or empty string if no toast)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            // The service takes the mode through its own setter; the shown list gets it directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Saved under REPEAT_MODE by enum name, the key that getRepeatMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Only the repeat indicator click passes text; the options menu passes null.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Show an alert dialog explaining why a permission is needed.
     * @param explanation A text string describing the reason for the request
     * @param acceptHandler Runs when a button is clicked
     * @param cancelHandler Runs if the user cancels the request
     */
    private void showPermissionRationale(String explanation,
                                         DialogInterface.OnClickListener acceptHandler,
                                         DialogInterface.OnCancelListener cancelHandler) {
        // The same click listener serves both buttons, so it has to switch on which; the cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, acceptHandler)
                .setNegativeButton(android.R.string.cancel, acceptHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Change the UX to reflect that we have switched to the given playing state.
     * @param playing true if we are currently playing (false if paused or stopped)
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and pause shows only while the service plays
        // this playlist.
        boolean soundIsActive = (playing && isPlayingThisPlaylist());
        // Both buttons are cached in their fields on first lookup, and a button missing from the
        // layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(soundIsActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(soundIsActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True if the cached file for the given path exists.
     * @param path the cached file path
     */
    private boolean hasCacheFile(String path) {
        // A null or empty path, or no bound cache service, counts as no file without touching the
        // disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True if the URL is not null and differs from lastBadHtml.
     *
     * @param url The url we intend to get track info from
     */
    private boolean isNewMetadataHtml(String url) {
        // lastBadHtml is volatile, so a value written on another thread is seen here. A null url
        // is never new.
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission in the settings screen,
     * remembering the pending request.
     */
    private void requestWriteSettingsThenSet(int code, int position) {

        // Kept until the settings screen returns to onActivityResult, which then continues with
        // the storage-permission step using these values.
        pendingRequestCode = code;
        pendingRequestPosition = position;

        // Whatever the user does on the settings screen, the result comes back to onActivityResult
        // with code 50, where canWriteSettings is asked again.
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // go to the settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own entry in the write-settings
                                // screen, so it has to name the app's package.
                                intent.setData(Uri.parse("package:com.lorrerel.joker"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                // Any other button drops the pending request, so a later settings
                                // result does nothing.
                                pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
                        pendingRequestPosition = -1;
                    }
                });
    }

    /**
     *	Show a message in a Toast.
     *
     *	@param message the message to display in the Toast
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text on screen instead of
            // queueing behind the last one.
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT. Later calls only swap the text,
                // so every message uses the short duration.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Change the colors of the controls.
     * @param accentColor - If not -1, use this color for accents; otherwise take it from the toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means take the accent from the toolbar theme. Opaque white is also -1 as an ARGB int,
        // so it cannot be requested here. If no toolbar theme resolves, the previous accentColor
        // stays.
        if (accentColor == -1) {
            // resolveThemeRes yields 0 when no toolbar theme attribute resolves, and this branch
            // treats 0 as not found.
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else {
            // An explicit accent is taken as it is, including the color onToolbarSwatchReady
            // passes in.
            this.accentColor = accentColor;
        }

        // The tint defaults to the accent and is replaced by the theme's tint when a toolbar theme
        // resolves.
        this.tintColor = this.accentColor;
        // The toolbar theme is resolved a second time here, independently of the branch above, so
        // the tint follows the theme even when an explicit accent was given.
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveTheme(this, themeId),
                    this.accentColor);
        }

        // Play, pause, prev, next, the title and both time texts take the accent color. Each view
        // is skipped when it is absent from the layout.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // This local titleView shadows the field of the same name, so the cached field is neither
        // read nor changed here.
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the tint color; their update methods switch to the accent
        // when a mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Also a local that shadows its field, so setTotalTime's cached view is not touched.
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast and starts nothing.
     * ringtoneType must be one of the three RingtoneManager types, or getTypeName throws.
     */
    private void startSetRingtoneService(int positionInList, int ringtoneType) {
        // ensure storage is present
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                // An out-of-range position, such as -1 left from a cleared request, takes the
                // could-not-get-item path.
                AudioItem item = playlist.isValidIndex(positionInList) ? playlist.getItem(positionInList) : null;
                if (item != null) {

                    // a live stream can't be set
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        // Live items are refused before the telephony check. Example: a live item
                        // chosen as ringtone on a device without telephony gets the live-stream
                        // toast, not the no-telephony one.
                        return;
                    }
                    // Devices without telephony can still set notification and alarm sounds.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // AudioItem travels as a Parcelable extra, as it does in the saved instance
                    // state.
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item, as in onPrepareDialog, where an asset's
                    // path is the folder followed by the uri.
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // Reached when the position is out of range or the list holds null at that
                // position.
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Update the text of the total time.
     * @param s the text to show
     */
    private void setTotalTime(String s) {
        // Looked up on first use and cached; if the layout lacks the view, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Start playing a selected track.
     * @param index the index of the item to be played
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index moves even when nothing ends up playing.
            playlist.setCurrentIndex(index);
        }

        // only try to play this track if it is in the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item comes from the adapter, not from the playlist. Nothing plays until
        // refreshPlaylistView has attached an adapter, even though the current index above has
        // already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is given this list on every call, so it switches away from whatever it
            // was playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action and the class come from the bound service object. The intent is
            // delivered with startService, so the service receives it as a start command.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", index);
            startService(intent);

            // forget the old title view so it is looked up again
            titleView = null;
            // Not bound yet: bind with the play intent, and onServiceConnected updates the UI once
            // connected.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed at once; the service's later state
            // broadcasts update them again.
            updatePlaybackUi();
        }
    }

    /**
     * Update the current time.
     * @param s the time String to use
     */
    private void setCurrentTime(String s) {
        // Looked up on first use and cached. The blink timer and stopTimeBlink read the same
        // field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * @return the event name for analytics for this activity
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * @param ringtoneType the type of ringtone we want
     * @return the name of the type of sound/ringtone
     */
    private String getTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     *	Show the track title and remember it as the status text.
     *
     *	@param s The title to display
     */
    private void setTrackTitle(String s) {
        // Stored even when the view is missing, because it is saved in the instance state and
        // compared against no_track elsewhere.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Ask PlaylistManager to expand the playlist, then show the refresh progress.
     */
    private void expandPlaylist() {
        // Unlike loadPlaylist and savePlaylist, this intent is built on the application context.
        Intent intent = new Intent(
                "com.lorrerel.joker.Audio596794.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596794_PlaylistManager.class);
        // The id must stay the same as in onCreate's resource build.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596794/playlist_1037081_841869_596794";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from the stored preferences, so the expanded list starts in the
        // user's modes.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // ownerClass is this activity's class name; the cache-and-play menu action later sends a
        // list's ownerClass as PLAYLIST_ID.
        expander.ownerClass = getClass().getName();
        // The playlist is set on PlaylistManager before the EXPAND intent is sent.
        Audio596794_PlaylistManager.setCurrentPlaylist(expander.build());

        // These four arrays are the same ones onCreate passes to withResources when it builds the
        // list in place.
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596794_track_files);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596794_track_titles);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596794_track_descriptions);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596794_track_types);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596794_playlist.json");
        // PlaylistManager saves the list once it is expanded, so PLAYLIST_EXPANDED needs no save
        // of its own.
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    /**
     *	Create or update the adapter for the list, restore the scroll position
     *	and start any pending track.
     */
    private void refreshPlaylistView() {

        // playlistView is set in onCreate, so any earlier call does nothing.
        if (playlistView == null) {
            return;
        }

        // The adapter is built once; later refreshes only swap its playlist, so the view keeps its
        // state.
        if (playlistView.getAdapter() == null) {
            // The activity is passed three times as the adapter's listeners, and the row layout is
            // this screen's own.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596794));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the last saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Read from the activity-private preferences written by savePlaylistState, not from
            // getPrefs; 0 when nothing was saved.
            int currentItem = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentItem);
            }
        }

        // With no service yet, autoPlayTrack and pendingPlaylistRefresh stay set so
        // onServiceConnected can act on them.
        if (this.playlist != null && this.audioService != null) {

            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A track is started only when the service is idle, or paused on another
                // playlist. While paused on this same playlist it stays paused. Example:
                // autoPlayTrack 3 with the service paused on this list plays nothing, yet
                // autoPlayTrack still becomes -1.
                if (this.audioService.isIdle() || (this.audioService.isPaused() && ! samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing was requested, so there is nothing to clear.
                if (!this.pendingPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as for autoPlayTrack: a refresh plays from track 0 only when the
                // service is idle, or paused on another list.
                if (this.audioService.isIdle() || (this.audioService.isPaused() && ! samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached after the autoPlayTrack branch too, so an autoplay request also clears a
            // pending refresh.
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * @return the shared preferences holding the shuffle and repeat modes
     */
    private SharedPreferences getPrefs() {
        // One file for the shuffle and repeat modes, separate from the activity-private
        // preferences that hold the scroll position.
        return getSharedPreferences("com.lorrerel.joker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return the saved repeat mode, or the playlist's or service's mode if none
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null, so the fallback below only runs when no preferences
            // object is returned; an unknown stored name throws instead.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * @return the saved shuffle mode, or the playlist's or service's mode if none
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save the list scroll position and the playlist's state.
     */
    void savePlaylistState() {
        // Without a layout manager nothing is written, not even the playlist's state.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, as with an empty list; the list then
            // reopens at the top.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        // Stored by enum name, like the modes.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the service is playing the playlist of this activity
     */
    private boolean isPlayingThisPlaylist() {
        // Gates most UI updates and all of AudioServiceReceiver; it is false whenever either side
        // is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return true if the app may write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 the app may write settings without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite only exists from API 23, which is why the call is behind
            // the version check.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return true if the device has telephony (or no telephony manager)
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so the ringtone option stays.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Show the refresh progress, or remember to show it once the menu item exists.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            // expandActionView swaps in the item's action view; collapseActionView in
            // hideRefreshAction puts the item back.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            // The menu is not built yet, so onCreateOptionsMenu shows the progress once the item
            // exists.
            refreshPending = true;
        }
    }

    /**
     * Remove the refresh progress.
     */
    private void hideRefreshAction() {
        // With no menu item, only the pending flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Update the seek bar, times, title and buttons from the service.
     */
    private void updatePlaybackUi() {

        // Looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // When the seek bar is missing, nothing else is updated either, including the buttons and
        // the title.
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so the positions passed to
                    // setProgress here, in progressUpdater and from POSITION_CHANGED share its
                    // scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when none is set or the no_track
                    // text is shown, so a message already on screen stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String curTime;
                    int curPosition = audioService.getPosition();
                    // A position or duration of -1 reads as 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        curTime = TimeFormatter.format(curPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int totTimeInt = audioService.getDuration();
                    setTotalTime(totTimeInt != -1 ? TimeFormatter.format(totTimeInt) : "0:00");

                    if (audioService.isPlaying()) {
                        // keep the progress updated while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // With no track loaded only the progress is reset; the title and the times
                    // keep their last text.
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out this class's own setProgress calls, so only a drag
                        // seeks. The time text follows the thumb even when the service is on
                        // another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist
                // match again by itself.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The service is not bound or is on another playlist, so the controls are reset and
            // disabled.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // The rows are redrawn, as on every state change in AudioServiceReceiver.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save the playlist with PlaylistManager.
     */
    private void savePlaylist() {
        // The outcome returns as PLAYLIST_SAVED, or as ERROR with ERROR_SAVING; neither changes
        // the UI in PlaylistManagerReceiver.
        Intent intent = new Intent("com.lorrerel.joker.Audio596794.PlaylistManager.action.SAVE",
                null, this, Audio596794_PlaylistManager.class);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596794_playlist.json");
        // The playlist is handed over through a static before the SAVE intent goes out.
        Audio596794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used when the service is found paused on this playlist: after binding, after a load, and on
     * the Paused broadcast.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Left visible, since the blink may stop during its hidden half.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track.
     * @param newPlaylist the playlist to give to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track the service is on. A null
        // service or null list does nothing at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the shown one, its index is left as it is and
                // only the playback state below is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on some other playlist: return before setPlaylist so that
                    // playlist keeps playing untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefer the service list's own current index, but only while it still points
                    // at the item the service is playing. Otherwise look the item up in
                    // newPlaylist, first as an item and then by uri. Example: the service list's
                    // index is 2 but the playing item now sits at 5 in newPlaylist, so the new
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            // The service has no current item, so no index is carried over.
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied only when the service already had a list; with none, newPlaylist keeps
                // its own state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every setPlaylist in this class is followed by resetting startIndex to 0; keep the
            // two together.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A track was selected in the playlist.
     * @param index the index of the element that was clicked
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for an item in the playlist.
     * @param menu the context menu
     * @param position the position of the item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id is the list position. onContextItemSelected
        // reads both back, so the numbers must match there: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            // The header shows the item's title. A null item falls back to the generic menu title
            // and gets no track-info entry.
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the position holds an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add menu item to set ringtone only if we have telephony
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                // The ringtone item also needs telephony, matching startSetRingtoneService, which
                // refuses ringtones without it.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596794_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array is returned as loaded, with no copy or filtering.
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return (classNames);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen uses request code 50; every other result goes straight to
        // super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues with the saved sound request now that system settings may be written.
                if (pendingRequestCode != REQUEST_DOES_NOT_REQUIRE_PERMISSION && pendingRequestPosition != -1) {
                    // This re-enters the storage-permission step, which may prompt once more
                    // before the sound is set.
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRequestPosition);
                }
            }
            else {
                // The permission is still missing, so the request is dropped rather than retried.
                pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the playback controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {
                // Play needs the bound service object for its action and class, so nothing happens
                // before binding.
                if (audioService != null) {
                    // The service is given the shown list every time play is pressed, replacing
                    // whatever list it had.
                    this.audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the shown list's current track, or track 0 when there is no list.
                    intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop also need audioService to read the action and class, so
                    // nothing is sent while it is null.
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this list, prev and next only move the shown
                // selection; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // toggle the mode and show a toast
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // setShuffleMode also stores the new mode and recolors the indicator before
                    // the toast appears.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Any mode other than SEQUENTIAL counts as on and is switched off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                // A mode outside the three cases changes nothing and shows no toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Process context menu selections; the item id is the position in the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // -1 marks an item built without a list position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;

        // Every handled group ends in true below, even when its checks fail and nothing is done.
        switch (groupId) {
            // Groups 1 to 3 follow the same two-step flow, write settings and then storage, and
            // differ only in the request code and the sound type.
            case 1:
                // set RINGTONE
                if (this.ringtoneMenuEnabled) {
                    // Without write-settings access the settings screen comes first, and the
                    // storage permission is asked for after it returns.
                    if (this.canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case 2:
                // set NOTIFICATION SOUND
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3:
                // set ALARM SOUND
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case 4:
                // share the item
                if (this.shareMenuEnabled) {
                    // shareIntent stays null on every failure path, so startActivity below runs
                    // only when an item was found.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioFile = this.playlist.getItem(index);
                        if (audioFile != null) {
                            String nowPlaying = getNowPlayingText(audioFile);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, this.fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // show track info
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // pendingItem is what onPrepareDialog reads to start the metadata task
                        // behind the progress dialog.
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // cache the file and play it when done
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded; any other
                    // item falls through to the final return true.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {

                        // PendingIntent.getService treats intents that differ only in extras as
                        // the same. With flags 0, a shared request code would hand back an earlier
                        // intent with its old extras, so each PendingIntent here gets a fresh
                        // code.
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = this.playlist;
                        String title = audioItem.title;
                        // Sent once the download finishes. It carries the track index, the
                        // playlist owner name and a way to reload the saved list.
                        Intent playIntent = new Intent("com.lorrerel.joker.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", servicePlaylist.ownerClass);
                        }
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596794_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);
                        }

                        // add the playlist load intent
                        Intent loadPlaylistIntent = Audio596794_PlaylistManager.createLoadIntent(
                                this, "Audio596794_playlist.json");
                        // The load intent gets its own fresh request code from IdGenerator, for
                        // the same reason as requestCode above.
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // download is sent as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT describe the same
                                // download that the bound path passes to downloadFile.
                                cacheIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // cache the file
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Same as group 11 but without autoplay: AUTOPLAY is false and no play
                        // intent is attached.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // cancel download
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row; playTrackAt binds the service first when it is
            // not bound.
            case 14:
            case 15:
                // play
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; any other row changes nothing.
            case 16:
                // pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    // startIndex and autoStart are reset first, as on every other handover to the
                    // service.
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;

            case 18: {
                // rewind
                if (this.audioService != null && this.playlist != null) {
                    boolean cacheTrackHasChanged = false;
                    // For the current track the player also seeks to 0. Any other row only has its
                    // stored progress reset, and only when the cache service is bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        // Seeking to 0 rewinds the track that is playing. When the cache service
                        // is bound, the stored progress is reset as well.
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                        }
                        cacheTrackHasChanged = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(index), 0);
                        cacheTrackHasChanged = true;
                    }

                    // The list is redrawn so the row shows the reset progress.
                    if (cacheTrackHasChanged) {
                        // When there is no adapter, the method still returns true through the
                        // final return.
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19:
                // delete file
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service when there is one, else as
                        // a DELETE intent.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.lorrerel.joker.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below uses findViewById, so the audio_main layout from the setContentView
        // override must be in place once super.onCreate returns.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596794_activity_title);

        // set up the music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated before the listeners below are attached and before
        // applyThemeColors colors them.
        if (musicControls != null){
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            musicControls.setInflatedId(View.NO_ID);
            // If inflation yields null the stub is hidden; the control lookups below then find
            // nothing and are skipped.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // set listeners for playback controls
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are not kept in fields; they only need this activity as
        // their click listener.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // There is no null check: the layout must contain R.id.recycler, and later code calls
        // playlistView.getAdapter() directly.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip measuring itself again when only the adapter's
        // contents change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.fallbackTitleRes == -1) {
            // Filled only when unset, so a value that is already assigned is kept.
            this.fallbackTitleRes = AppIdentity.getLabelRes(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean showingOrGettingTrackInfo;
        // Restores the track-info state. showingOrGettingTrackInfo is also true when metadata was
        // still being fetched.
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingOrGettingTrackInfo;
            // The key spelling must match the one in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key was not saved, which is the case whenever no
            // fetch was pending at save time.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when nothing was saved, so the dialog reopens at the top.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // setTrackTitle stores the text again and shows it if the title view is found.
                setTrackTitle(this.statusText);
            }

            // The refresh flags come back from the bundle. The PlaylistManager branch below
            // recomputes them only when savedInstanceState is null.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingOrGettingTrackInfo = false;
        }

        // process the Intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlaylistRefresh = false;
        // While PlaylistManager is already loading, no second load is started here. Only the flags
        // are rebuilt, and only on a fresh start, since a restored state already carries them.
        if (!Audio596794_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio596794_track_types,
                    R.array.Audio596794_track_files);
            // A bundled list is loaded from the saved file. A failed load arrives as
            // PLAYLIST_NOT_LOADED and expands the bundle instead.
            if (this.playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for lists that can
                // be expanded again.
                this.needRefreshAction = true;

                // load a saved playlist up to one day old, or any age while track info is shown
                loadPlaylist(!this.showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // build the list from the resources right now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id must stay the same as in expandPlaylist, so both builds describe the same
                // playlist.
                expander.id = "Audio596794/playlist_1037081_841869_596794";
                // The expander returned by withResources is the one configured and built below.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio596794_track_files,
                        R.array.Audio596794_track_titles,
                        R.array.Audio596794_track_descriptions,
                        R.array.Audio596794_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                // build returns the finished list at once, so playlist is set before
                // refreshPlaylistView runs.
                this.playlist = resourceExpander.build();
                // Built synchronously, so the list shows at once without waiting for
                // PlaylistManager.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio596794_track_types,
                        R.array.Audio596794_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // if it is expanding, we have to show the refresh action
            if (Audio596794_PlaylistManager.isExpanding(this)) {
                // The expand is already running, so only its progress is shown. The
                // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it again.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id, then filled in by onPrepareDialog on every
        // showDialog.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is reused for every later showing of dialog 2; only
                // onPrepareDialog changes its contents.
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being shown again after
                                // the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Dialogs are cancelable by default, so back dismisses this one and runs the
                // cancel listener below.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, and cancel(true) may interrupt its
                        // thread. The dialog is removed so the next request builds a fresh one.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource supplies share, refresh and the shuffle and repeat submenus that
        // onPrepareOptionsMenu checks.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // show the refresh menu item if we have a playlist that can be refreshed
        if (needRefreshAction) {
            // The refresh item only exists after the menu is inflated, so progress requested
            // earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            // With the item removed and the field null, showRefreshAction only records
            // refreshPending and hideRefreshAction only clears it.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // the metadata task can't outlive the activity
        if (this.pendingMetadataTask != null) {
            this.pendingMetadataTask.cancel(true);
            this.pendingMetadataTask = null;
        }
        this.pendingItem = null;
        // The binding itself is released in onStop; this only drops the reference.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, so refreshPlaylistView can scroll back to it once
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the item is passed to super as unhandled.
                if (playlist != null) {
                    // Menu choices pass null as the announcement, so no toast appears.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";

                // if we are playing something, share it
                if (audioService != null && audioService.hasTrack()) {
                    String itemText = audioService.getCurrentTitle();
                    // The no_track placeholder is never shared as a title.
                    if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, itemText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended only for web links, the same rule getNowPlayingText
                    // uses.
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Fallback text built from the app name when no other step produced any text.
                    nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                // Sent as plain text with ACTION_SEND; the system picks or offers the receiving
                // app.
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode is set the item also goes to super.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (! handled) {
            // not handled, so let the super class handle it
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and track survive the activity being
        // killed.
        savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Fill in or start loading the track info dialogs.
     * @param id a constant identifying the Dialog to display
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // pendingItem is set by the track-info menu item or restored in onCreate; null
                // means there is nothing to fetch.
                AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A page that failed before, kept in lastBadHtml, is not fetched again;
                        // the dialog opens without server details.
                        if (isNewMetadataHtml(item.uri)) {
                            // pendingItem stays set while the fetch runs, so onSaveInstanceState
                            // stores it and a recreated activity fetches again.
                            this.pendingItem = item;
                            Audio596794_TrackInfoResultListener htmlCallback = new Audio596794_TrackInfoResultListener(this, item);
                            HtmlFetchTask task = new HtmlFetchTask(htmlCallback);
                            this.pendingMetadataTask = task;
                            // pendingMetadataTask lets the progress dialog's cancel and onDestroy
                            // stop this fetch.
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A page that failed before goes straight to showTrackInfo with the
                        // empty-info instance, so the dialog shows only title and description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // file based
                    this.pendingItem = item;
                    // The same callback serves both the asset reader and the uri reader below.
                    Audio596794_TrackInfoReadyCallback callback = new Audio596794_TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.pendingMetadataTask = assetTask;
                        try {
                            // the asset path is the playlist folder followed by the uri
                            String uri = item.uri;
                            // A null playlist gives a null folder, and the uri alone is opened.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            // openFd needs an uncompressed asset and throws for a compressed one,
                            // which lands in the catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Cleared so that cancelling the progress dialog does not touch a task
                            // that never started.
                            this.pendingMetadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                // Posted rather than called, like the no-item path below.
                                this.handler.post(new Audio596794_ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Anything that is neither live nor an asset is read by uri.
                    FileTrackInfoLoader fileLoader = new FileTrackInfoLoader(callback);
                    this.pendingMetadataTask = fileLoader;
                    // The task receives the uri as its only parameter; pendingMetadataTask lets
                    // the progress dialog's cancel and onDestroy stop it.
                    fileLoader.execute(new String[]{item.uri});
                    return;
                }
                if (this.handler != null) {
                    // There is no item to describe. The task is posted rather than run here, so it
                    // runs after this prepare returns.
                    this.handler.post(new Audio596794_UnableToGetInfoRunnable(this));
                }
                break;
            }

            case DIALOG_SHOW_TRACK_INFO:

                // Filled in only while the flag says the dialog is meant to show.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title text instead.
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle
                                : this.getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Each section shows its heading, divider line and text together, or hides all
                    // three when its value is null or empty.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, server and description all repeat the same pattern;
                    // only the description section also restores the scroll position.
                    boolean haveArtist = ! (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0);
                    if (haveArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    boolean haveAlbum = ! (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0);
                    if (haveAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    boolean haveYear = ! (this.trackInfoYear == null || this.trackInfoYear.length() == 0);
                    if (haveYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean haveInfo = ! (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0);
                    if (haveInfo) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    boolean haveDescription = ! (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0);
                    if (haveDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; before that the
                                // description has no height and the saved offset would not take
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // trackInfoScrollY is 0 for a dialog opened by
                                        // showTrackInfo, or the offset saved before recreation.
                                        scrollView.scrollTo(0, Audio596794.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item, matching the indicator's
                // toggle.
                MenuItem selectedShuffleMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedShuffleMenuItem != null) {
                    selectedShuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatMenuItem = repeatSubMenu.findItem(itemId);
                if (selectedRepeatMenuItem != null) {
                    selectedRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults, as when the prompt is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The list position comes from the pending value stored when the request
                    // started, not from the result.
                    startSetRingtoneService(this.pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes passed to super.
        this.pendingRequestCode = REQUEST_DOES_NOT_REQUIRE_PERMISSION;
        this.pendingRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only bundled playlists are managed by PlaylistManager.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio596794_PlaylistManager.readStatus(this);
            // EXPANDED re-expands from resources; SAVED reloads the saved file if it is at most
            // one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // reload the saved list if it is at most one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while metadata is being fetched; onCreate reopens the progress case from it.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view just before saving; otherwise the last value in
                // trackInfoScrollY is kept.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // All track-info strings are saved even when no dialog is showing, so the last values
        // survive recreation.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.lorrerel.joker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // adopts or hands over the playlist.
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, and onStop unbinds it
        // unconditionally, so the two calls must stay paired.
        bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);

        // register the broadcast receivers
        if (this.audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver compares against, TRACK_CHANGED
            // included.
            IntentFilter filter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.joker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                // broadcastManager is set in onCreate, which always runs before onStart.
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once; onServiceConnected refreshes them again after binding.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved unless a save is already running; onRestart reads the status back.
        if (this.playlistExpandable && !Audio596794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no redraw
            // follows, and doInBackground stops at its next isCancelled check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            // The flags are reset so the next onStart binds again.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        // cacheService is nulled here, while audioService keeps its reference until onDestroy.
        this.cacheService = null;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped so they are looked up afresh after the next start.
        this.titleView = null;
        this.seekBar = null;

        // This also clears refreshPending.
        hideRefreshAction();
    }

    /**
     * Color the music controls to match the toolbar.
     * @param primaryColor the toolbar color, or -1 for none
     * @param primaryColorLight the accent color, or -1 for the theme's
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorLight) {
        // -1 means no swatch color, so the controls keep their background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryColorLight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout; every view lookup in onCreate depends on audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.joker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.joker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receive playlist lifecycle events and handle them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because it compares the service's list
                // with the list shown until now. It is true only when the service exists and
                // either has no list or is on that same playlist; the service then switches to the
                // loaded list below.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes are read before the swap and written onto the loaded list, so
                // the user's shuffle and repeat choice wins over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // use the loaded playlist
                Playlist updatedPlaylist = Audio596794_PlaylistManager.getCurrentPlaylist();
                // A null list from PlaylistManager leaves everything as it was, the service
                // included.
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh, so the rows are drawn with
                    // the current index carried over from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        // updateService is only true with a non-null audioService, so no check is
                        // needed here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // start blinking if the service is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // load failed, so expand the original bundle
            if ("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Unlike a load, no save follows here: the EXPAND request already asked
            // PlaylistManager to save after expanding.
            if ("com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio596794_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress shown by expandPlaylist ends here whether or not a list came back.
                hideRefreshAction();
                return;
            }

            // SAVED needs no UI change. An ERROR carries the failed step as a PlaylistStatus name;
            // valueOf throws on a name that is not a constant, so senders must use the enum names.
            if (!"com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.joker.Audio596794.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expand has refresh progress to take down.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the UI from the broadcasts of the AudioService while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore the service while it plays another playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // isPlayingThisPlaylist is also false while unbound, so nothing below runs without a
            // service.
            if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
                intent.getIntExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name; valueOf throws on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, since a track is about to play, and resets
                    // the progress and the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Unlike Preparing, this case looks the seek bar up again when the field
                        // is null.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped track's title is blanked, but the no_track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the progress updater while the service
                        // plays.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blink marks the time as paused; Preparing, Playing and Stopped stop
                        // it again.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so their indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // 0 when the extra is missing.
                    int curPosition = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPosition);
                    setCurrentTime(TimeFormatter.format(curPosition));
                }
                return;
            }

            if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Text that arrives after a stop is blanked, as in the Stopped case, unless
                    // no_track is already shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    // Empty or missing text shows the no_track placeholder.
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // report the error, if it is an error
            if (!"com.lorrerel.joker.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorrerel.joker.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Synchronize the cache status of each track with the cached files and the
     * state of the AudioService, and refresh the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads it, and the activity's fields, from a
         * background thread without a null check.
         */
        Audio596794 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean didUpdate = false;
            // Without a list or a bound cache service nothing is checked, and the task returns
            // false.
            if (playlist != null && activity.cacheService != null) {

                // The cache settings are read once per run, so a change made during a sync applies
                // on the next one.
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {

                    boolean isAudioServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, no row counts as the playing one,
                    // because isPlayingService is only used together with isAudioServiceList.
                    AudioItem serviceItem = isAudioServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each track, so cancelling from onStop ends the
                    // loop early.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingService = item.isSameTrackAs(serviceItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // caching is off or the file is gone
                                    if (!(autoCache && activity.hasCacheFile(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        didUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With isAutoDownload on, queued tracks that are cacheable
                                // and not live start downloading.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isAudioServiceList || !isPlayingService)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            // the item the service is playing
                            if (isAudioServiceList && isPlayingService) {
                                // The current track's state is rewritten on every run while
                                // playing or paused, and that always counts as an update.
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming decides between STREAMING and PLAYING for the
                                    // current row.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only availability is reconciled; playing states are left
                    // as they are.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (autoCache && activity.hasCacheFile(cacheItem.fileName)) {
                                        // Already consistent, so this track does not count as an
                                        // update.
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                }
                                else {
                                    // Neither available nor DOWNLOADED, so there is nothing to
                                    // reconcile for this track.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return didUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so it may redraw the adapter directly.
            Boolean didUpdate = (Boolean) o;
            // The list is redrawn only when a row changed and the task was not cancelled.
            if (!isCancelled() && didUpdate && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
