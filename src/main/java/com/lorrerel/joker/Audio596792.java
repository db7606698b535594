/*
 * Runs one playlist screen: it shows a list of audio tracks with player controls and keeps that
 * list in step with a bound AudioService that does the playback and a bound AudioCacheService that
 * holds downloaded copies. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio596792_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. Player events come back the same way to
 * AudioServiceReceiver, which updates the seek bar, the title and the play and pause buttons.
 * Services are bound and receivers registered in onStart and released in onStop, so most callbacks
 * must cope with a null service. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the local and the service playlist, while a track's context menu can set it as
 * a system sound, share it or show its details in a dialog.
 */
package com.lorrerel.joker;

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

public class Audio596792 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch colour passed to onToolbarSwatchReady; it is painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, stored even when the title view is missing. It is
     * kept across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null until the first
     * connection, so every user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set on each cache connection and cleared in onStop; while null, the context menu actions
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on each cache connection and cancelled in onStop, so its background loop ends
     * when the activity stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; reset to 0 for each new dialog and saved only while
     * the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Title block of the track info dialog; with Shoutcast data it also carries the server name
     * after a blank line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Shoutcast status block, one line each for online state, listeners, peak, maximum and
     * bitrate; empty hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3; set by the context menu and cleared by
     * showTrackInfo, by cancelling and by onDestroy. It is parcelled into the saved state so a
     * fetch can be started again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task filling the track info; kept so cancelling dialog 3 or destroying the
     * activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri that hasNewHtml rejects; volatile, so a write from any thread is seen by the next
     * read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is queued, track 0 starts once both the playlist and the
     * service are ready; every path that acts on it clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu; null until onCreateOptionsMenu runs or when the menu has
     * no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be shown; cleared by the dialog's OK and cancel handlers and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheBinding dataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once and sharing
     * uses it for the app name fallback.
     */
    int appNameResId = -1;
    /**
     * Action code of a system sound request waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 none. The same code is the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that the pending sound request applies to, or -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces both colours in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once connected; serviceBinding is true from bindService until onStop.
     * Together they stop onStart and playTrack from binding twice and tell onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean progressVisible = false;
    /**
     * Created while the activity is built on the main thread, so its posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is played at most once
     * and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Syncs with the audio service on connect: if the service already holds this playlist the
     * activity adopts the service's copy, if the service holds none it gets this one, and any
     * queued autoplay then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the service instance from the reference held by the binder; the flag is set
            // before any UI update that checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync so the controls reflect the service even when no local
            // playlist exists yet.
            updatePlayerUi();

            // A paused track of this playlist makes the current time blink, as it would after a
            // state broadcast.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service's copy replaces the local one so both share current index and
                // playback state; a service playing some other non-empty playlist is left
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 and no autostart: handing a playlist to the service is not
                        // meant to start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it takes this playlist without starting.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0; both flags are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read from preferences, so they show stored modes even when no
            // playlist is loaded.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service selects the shared cache file, merges this screen's cache file
     * into it and then reconciles cache entries with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The current cache is set before merging, so the merge goes into "audio_cache.dat".
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio596792_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheTask.activity = Audio596792.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // dataLoader is dropped together with the connection.
            dataLoader = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows or hides the time and then flips the flag, so successive ticks alternate;
                // progressVisible starts false, so the first tick hides it.
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);

                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time; it
     * stops rescheduling itself as soon as the service is not playing.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currPos = audioService.getPosition();

                    // -1 means the service has no position; setProgress clamps it to 0, which
                    // matches the "0:00" shown.
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);

                        setCurrentTimeText(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(currPos);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so a stopped updater only restarts when
                        // updatePlayerUi sees playback again.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form title (album, artist, year), each part only when non-empty,
     * with the uri appended for web links and used alone when there is no title. Example: title
     * "Intro", empty album, artist "Band", year "1999" gives "Intro (Band, 1999)". The result is
     * always wrapped in the listening_to format string, also when the item is null.
     */
    private String describeNowPlaying(AudioItem item) {
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                details = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are opened and closed under the same test, so they appear only
                // around at least one part.
                if (hasAlbum || hasArtist || hasYear)
                    details += " (";
                // Commas go only between parts that exist: album first, then artist, then year.
                if (hasAlbum) {
                    details += album;
                    if (hasArtist) {
                        details += ", " + artist;
                    }
                    if (hasYear) {
                        details += ", " + year;
                    }
                } else if (hasArtist) {
                    details += artist;
                    if (hasYear) {
                        details += ", " + year;
                    }
                } else if (hasYear) {
                    details += year;
                }
                if (hasAlbum || hasArtist || hasYear)
                    details += ")";
                // Web links also carry their uri so the shared text points to the track; a space
                // separates it from the title part.
                if (item.isWebLink()) {
                    if (details.length() > 0)
                        details += " ";
                    details += item.uri;
                }
            } else {
                // With no title, the uri alone is used; null or empty uri leaves the details
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    details = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, details));
    }

    /**
     * Continues a system sound request once settings writing is allowed: it records the request,
     * and when storage writing is already granted it starts the sound at once. Otherwise it asks
     * for the storage permission, first through a rationale dialog if Android wants one, and
     * onRequestPermissionsResult finishes the job using the same action code.
     */
    private void setSoundWithPermission(int action, int position) {

        // Stored before any dialog so the callbacks and onRequestPermissionsResult can find action
        // and track again.
        pendingPermissionRequest = action;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the user sees the reason before the system prompt
            // appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The action code doubles as the request code, so
                                        // onRequestPermissionsResult maps 1, 2 and 3 back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio596792.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative answer: the request is dropped and both pending
                                        // values go back to -1.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission already held: action 1, 2 and 3 become ringtone, notification and alarm;
            // other codes do nothing.
            switch (action) {
                case 1:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because nothing more waits on a callback.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing a maximum age in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lorrerel.joker.Audio596792.PlaylistManager.action.LOAD",
                null, this, Audio596792_PlaylistManager.class);

        loadIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME",
                "Audio596792_playlist.json");

        loadIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Fills the fields that dialog 2 shows. With Shoutcast data the title gains the server name
     * after a blank line and the status block lists online state, listeners, peak, maximum and
     * bitrate; otherwise only the title is set. Artist, album and year are always cleared, so
     * those dialog sections stay hidden on this path.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;
        // Null and the value returned by ShoutcastInfo.empty(), compared by reference, both mean
        // no stream data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The server name is added only when non-empty; the platform line separator keeps the
            // blank line between title and server.
            trackInfoTitle = (info.getServerName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getServerName() : item.title);
            status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the details dialog for an item once its info is known. The work is posted to the main
     * handler, so callers need not be on the UI thread; the progress dialog is removed before the
     * details dialog opens.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is over, so the task and pending item are dropped before the post; a later
        // cancel of dialog 3 then finds no task.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so dialog 3 is rebuilt fresh for the next
                    // fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Scroll reset so a new track's details start at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button for a mode: SEQUENTIAL sets the plain icon in the inactive colour,
     * SHUFFLE keeps the current icon in the active colour, and any other value falls back to the
     * inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches shuffle mode on the local playlist, then on the service's playlist, repaints the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the order now; turning it off only changes the mode
            // field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when it differs in tracks from the local
            // one or there is no local one; when both share the same tracks the order just set is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes before returning, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Paints the repeat button: OFF shows the plain icon in the inactive colour, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour; other values fall
     * back to the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches repeat mode on the service and on the local playlist, repaints the indicator,
     * stores the mode under REPEAT_MODE and shows the message if non-empty; the options menu
     * passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK and Cancel dialog whose two buttons share one listener, which tells them apart
     * by the which-button value; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dlg = (new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)).create();

        dlg.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service plays this screen's playlist; a service playing
        // another playlist still shows Play here.
        boolean playbackActive = (playing && isPlaybackActive());

        // Buttons are looked up lazily and cached; exactly one of the two is visible after each
        // call.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the cache
     * service turns the stored file name into a path and the file must exist there.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for null and for the value last stored in lastBadHtml.
     */
    private boolean hasNewHtml(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Stores the pending sound request and, after a confirm dialog, opens the system screen that
     * lets this package write settings; its return arrives in onActivityResult with request code
     * 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        pendingPermissionRequest = action;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorrerel.joker"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist; a service with no playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service is on a playlist other than the current local one and that
                // playlist is not the same as the new one, the service keeps what it plays and the
                // method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the item is searched in the new playlist by identity and then by uri.
                    // Example: the playing item moved from index 3 to 5 after a reload; indexOf
                    // returns 5 and the new playlist is set to 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 from both searches is not valid, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied so the new playlist reports playing or paused like
                // the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Start index 0, as everywhere a playlist is handed to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing; the toast is created once and its text replaced on
     * later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls. A value of -1 asks for the toolbar theme's text colour; if no
     * theme resolves, activeColor keeps its previous value. The inactive colour comes from the
     * same theme and defaults to the active one. Labels, times and transport buttons get the
     * active colour, the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Default when no toolbar theme is set: both colours match.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * soundType is 1 for ringtone, 2 for notification or 4 for alarm. Setting a sound requires mounted
     * external storage and a valid non-stream track. Ringtones also require telephony.
     */
    private void startSetSound(int position, int soundType) {
        // Each check that fails shows a long toast and stops: storage, playlist, valid position,
        // non-live track, then telephony for ringtones. On success the item, the playlist folder
        // and the type go to SetRingtoneService, whose outcome is broadcast as RINGTONE_SET or
        // ERROR.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the telephony check; only ringtones
                        // need a phone radio.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays a playlist position: marks it current locally, hands the playlist to the service and
     * sends the play action with the index. If the service is not yet bound, the same intent is
     * used to bind and the UI update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so without an adapter or a valid row nothing is played.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", index);

            startService(intent);

            // A null title view makes the next updatePlayerUi set the title from the service
            // again.
            trackTitleView = null;

            // Binding with the play intent also marks serviceBinding so onStart does not bind a
            // second time.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name of a RingtoneManager sound type; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view is missing, so saved state and placeholder
        // checks stay correct.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: an empty
     * playlist shell with this screen's id, stored modes and owner class is registered first, then
     * the manager expands the four arrays and saves the result to the JSON file. Progress shows
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lorrerel.joker.Audio596792.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596792_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596792/playlist_1037081_841869_596792";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Set before startService so the manager finds this shell when it handles the expand
        // action.
        Audio596792_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596792_track_files);

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596792_track_titles);

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596792_track_descriptions);

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596792_track_types);

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME",
                "Audio596792_playlist.json");

        expandIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the list scroll and starts any queued autoplay. An
     * explicit track plays only when the service is idle, or paused on a different playlist; it is
     * dropped otherwise. Example: service paused on this same playlist, so the queued track is
     * cleared without playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596792));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Row saved by savePlaylistState in the activity's own preferences, 0 when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Parsed as idle or (paused and not the same playlist); a playing service is never
                // interrupted.
                if (audioService.isIdle() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no explicit track and nothing pending, nothing is started and the flag is
                // not touched.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Cleared after either branch, played or not, so autoplay happens at most once.
            autoPlayPending = false;
        }
    }

    /**
     * This file holds the repeat and shuffle modes and is shared by name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.joker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, OFF when absent; an unknown stored name makes
     * valueOf throw. Only when no preferences object exists does it fall back to the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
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
     * Same as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's private preferences, separate from the file that holds the modes. Without a
     * layout manager nothing is written.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; it is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; most UI
     * updates and broadcasts are gated on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant from Android 6.0 (API 23) on; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE is treated
        // as a device without a phone radio.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh action's progress view; if the menu is not built yet the request is kept
     * in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar and elapsed time back to zero, looking up the bar if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred request so a later menu build does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When this playlist
     * is active, it shows the track's position and duration and starts the once-a-second updater
     * while playing; otherwise it disables the bar, shows zeros and the no-track title, stops the
     * blinking and redraws the list.
     */
    private void updatePlayerUi() {
        // Looked up every call because onStop clears the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Without a track the bar stays enabled at 0 and duration is not read.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it is the
                    // no-track placeholder, so text from a now-playing broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    int currPos = audioService.getPosition();
                    String timeText;
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        timeText = TimeFormatter.format(currPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; it reacts only to user drags
                // and seeks only while this playlist is active, but the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns here so the inactive reset below runs only when this screen's playlist
                // is not playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTimeDisplay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; the reply is a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorrerel.joker.Audio596792.PlaylistManager.action.SAVE", null, this,
                Audio596792_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596792_playlist.json");
        // Registered before startService so the manager saves this playlist and not an older one.
        Audio596792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Runs only when the time view is known; the view is made visible after stopping so it does
     * not stay hidden mid-blink.
     */
    void resetTimeDisplay() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the playlist position, which
        // onContextItemSelected reads back; nothing is added for an invalid position. The info
        // entry needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596792_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen (request code 50): the result code is
     * ignored and the permission checked again. If it was granted and a request is pending, the
     * storage permission step follows; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the player controls by view id; views without a matching id do nothing.
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service and starts the current index, 0 when there is
            // no playlist, with player type 0; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));

                    intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                }
            } else if (id == R.id.prev) {
                // While this playlist plays, previous and next go through the service; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored mode, not the playlist field, so the button matches
                // the indicator after a restart.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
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
     * Runs a track context menu action: the item id is the playlist position and the group id the
     * action. Groups 1 to 3 set system sounds, 4 shares, 6 opens track info, 11 to 13 download or
     * cancel, 14 to 18 control playback and 19 deletes the cached file; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track position, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 match the action codes of setSoundWithPermission; writing settings
            // is checked first and the storage permission afterwards.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {

                            String description = describeNowPlaying(selectedItem);

                            // Falls back to the listening_to text with the app name when the
                            // description is empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens progress dialog 3; onPrepareDialog starts the fetch
            // for it.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        selectedItem.source.isLive();

                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and then plays it: the play intent carries the
            // track index, the playlist owner id, the manager action prefix, the title and a
            // PendingIntent that reloads the playlist. The cache service fires the play
            // PendingIntent when the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        // A fresh request code per PendingIntent keeps Android from reusing an
                        // earlier one whose extras point at another track.
                        int requestCode = IdGenerator.next();
                        Playlist sent = playlist;

                        String title = selectedItem.title;

                        Intent playIntent = new Intent(
                                "com.lorrerel.joker.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

                        if (sent != null) {
                            playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", sent.ownerClass);
                        }

                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596792_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio596792_PlaylistManager.createLoadIntent(this, "Audio596792_playlist.json");

                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a play PendingIntent no download starts; true still marks the
                        // menu item as handled.
                        if (play == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    selectedItem.uri,
                                    false,
                                    true,
                                    play);
                        } else {
                            // While the cache service is unbound, the download with autoplay goes
                            // through a start intent instead of a direct call.
                            Intent intent = new Intent(
                                    "com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
                            intent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", play);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as group 11 without the autoplay intent: it only queues the download.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent path.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the service's current track of this
            // same playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds a track: the service's current track seeks to 0, and the cached listening
            // position goes back to 0 whenever the cache service is bound. The list is redrawn
            // only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);

                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);

                        dataChanged = true;
                    }

                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.lorrerel.joker.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group counts as handled, also when a guard above skipped the action.
        return true;
    }

    /**
     * Sets up the screen in order: it inflates the controls, wires the buttons and list, restores
     * saved fields and reads the autoplay extra. It then picks the playlist source: while the
     * manager is busy it waits for its broadcast, an expandable playlist is loaded from the saved
     * file and any other is built at once from resource arrays. Volume keys, ads, rotation and
     * colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio596792.this);

        setToolbarTitle(R.string.Audio596792_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row count changes do not resize the list view, which lets RecyclerView skip a full
        // layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; the field keeps its value for the life of the instance.
        if (appNameResId == -1) {
            appNameResId = AppIdentity.getLabelRes(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match onSaveInstanceState exactly or the value comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before any service connection.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so autoplay of track 0 is never carried across recreation.
        autoPlayPending = false;

        // The manager is already busy, so its broadcast will deliver the playlist; on a fresh
        // start expandability is computed here, while restored state already holds it.
        if (Audio596792_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio596792_track_types,
                        R.array.Audio596792_track_files);
            }

            if (Audio596792_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio596792_track_types,
                    R.array.Audio596792_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Loads the saved playlist with a maximum age of 0 ms while track info is shown or
                // pending, and 24*60*60*1000 = 86,400,000 ms, one day, otherwise.
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable tracks need no manager: the playlist is built synchronously from
                // the four arrays with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio596792/playlist_1037081_841869_596792";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio596792_track_files,
                        R.array.Audio596792_track_titles,
                        R.array.Audio596792_track_descriptions,
                        R.array.Audio596792_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 derives the control colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track details with an OK button, and dialog 3, an indeterminate
     * progress dialog for the fetch. Dialog 2's view is kept in trackInfoView so onPrepareDialog
     * can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK and cancel both clear the flag so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds it anew; with no task running, cancel only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: share becomes an always-visible action when enabled and is removed
     * otherwise; refresh stays only for expandable playlists, and a progress request made before
     * this point is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout after the superclass's delayed load.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its result does not reach a destroyed activity; bindings are
        // released earlier in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that are not handled here, or that leave handled false, are
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat item is left to the superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // Prefers the service's current title, skipping the no-track placeholder, and
                // appends the uri for web links; without a service track it describes the local
                // current item, and if all of that is empty it falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also sees the shuffle item after the mode
                // has changed.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and playback state survive even when the
        // activity is not destroyed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 each time it is shown and, for dialog 3, starts the fetch that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section of artist, album, year, Shoutcast and description shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text.
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View headingDescription;
                View lineDescription;
                TextView textDescription;

                headingDescription = trackInfoView.findViewById(R.id.description_heading);
                lineDescription = trackInfoView.findViewById(R.id.description_line);
                textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingDescription != null)
                        headingDescription.setVisibility(View.VISIBLE);

                    if (lineDescription != null)
                        lineDescription.setVisibility(View.VISIBLE);

                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; a scroll
                            // before layout would be clamped against the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingDescription != null)
                        headingDescription.setVisibility(View.GONE);

                    if (lineDescription != null)
                        lineDescription.setVisibility(View.GONE);

                    if (textDescription != null)
                        textDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses how to get details: live streams fetch their page unless the uri is
            // lastBadHtml, assets read tags from the packaged file, and other items are read
            // through FileTrackInfoLoader. Each task reports back through a listener that ends in
            // showTrackInfo; a null item shows the unable-to-get-info message.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose uri equals lastBadHtml gets no fetch. Its dialog opens with
                    // empty Shoutcast info.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Set again so a restored item is still pending while its task runs.
                pendingTrackItem = item;

                TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened still gets a details dialog, only without
                        // tags.
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                FileTrackInfoLoader task = new FileTrackInfoLoader(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleModeMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action codes from setSoundWithPermission; a grant starts
     * the matching sound for the pending track, and a denial does nothing visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after any result, also codes handled by the superclass, so a stale request
        // cannot fire later.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an expanded status triggers a new
        // expansion, a saved one a reload with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio596792_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is passing through a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending item, the track info fields, the refresh flags
     * and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingTrackItem;

        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // absent and restores as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, always binds the cache service,
     * registers the three local receivers that onStop removed and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio596792.this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart or playTrack does not bind again
            // before the connection arrives.
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.lorrerel.joker.audio.action.START",
                    null, Audio596792.this, AudioService.class);

            intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop, so the two calls stay paired.
        bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are null after onStop, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorrerel.joker.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the service connects on a fresh start, so the controls first show their idle
        // state.
        updatePlayerUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, then
     * cancels the cache sync, releases both bindings and all three receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio596792_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a bind attempt, since unbindService throws IllegalArgumentException
        // for a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        audioCacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlayerUi look them up again and reset the
        // title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int rgb) {
        // -1 means no swatch: the controls bar keeps its background, while rgb still goes to
        // applyThemeColors, where -1 derives the colour from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(rgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; it reads the action and takes no further
     * step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one with
     * the stored modes, is merged into the service and shown; a missing saved playlist triggers an
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service
                // against the previous playlist; a service with no playlist counts as the same.
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596792_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override the ones read from the file, so the choice made on
                    // this device wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saved straight away so the next load finds the playlist with the current
                    // modes.
                    savePlaylist();

                    // isSame implies a non-null service, so the dereference here holds.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old: the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596792_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.lorrerel.joker.Audio596792.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Updates the controls from service broadcasts; every broadcast is ignored while the service
     * plays a different playlist than this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
                intent.getIntExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; a null or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getCurrentTitle());

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetTimeDisplay();

                        // On stop a real title is cleared to empty, while the placeholder is left
                        // as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }

                        break;
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redrawn after each state change so the list rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; while stopped, a real title already on screen
                // is cleared instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);

            } else if ("com.lorrerel.joker.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player state, off the
     * UI thread, and returns whether any entry changed so onPostExecute can redraw the list. It
     * reads the playlist and services through the activity field and checks isCancelled on every
     * row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596792 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist activityPlaylist = activity.playlist;
            boolean isModified = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAutoCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item when rows are compared.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int maxRows = activity.playlist.size();

                    for (int i = 0; i < maxRows && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurItem = item.isSameTrackAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // An entry marked available loses that mark when caching is off or
                                // its file is gone; a downloaded but unavailable entry becomes
                                // available if the file exists and goes back to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);

                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    isModified = true;
                                }

                                CacheItem.CacheState curState = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the track is cacheable and not live; PLAYING or STREAMING
                                // entries that are not the service's current track become STOPPED.
                                if (downloadEnabled && curState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        isModified = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other state leaves the entry as it is.
                            if (isPlaylist && isCurItem) {
                                CacheItem.CacheState newCacheState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (newCacheState != null) {
                                    activity.audioCacheService.setStatus(url, newCacheState);

                                    isModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the availability reconciliation runs; the continue
                    // statements skip rows that need no change so isModified is set only on a real
                    // change.
                    int maxRows = activity.playlist.size();

                    for (int i = 0; i < maxRows && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setAvailable(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                isModified = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can hand the flag to onPostExecute.
            return new Boolean(isModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            // The list is redrawn only when the task ran to the end and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
