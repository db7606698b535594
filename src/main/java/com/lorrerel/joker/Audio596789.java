/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and keeps that UI in step with a bound AudioService that does the playback. The
 * playlist is either built at once from resource arrays or, when those arrays mark it expandable,
 * loaded or expanded in the background by Audio596789_PlaylistManager, whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes those bindings and registrations. Where
 * possible the activity and the service share one Playlist object so both see the same current
 * index, while shuffle and repeat modes live in shared preferences. A long-press menu lets a track
 * be shared, inspected, or set as a ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so a row tap reaches onItemClick and a long press builds its menu in
 * onCreateTrackContextMenu.
 */
public class Audio596789 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view, captured in
     * onSaveInstanceState and re-applied by a posted scrollTo in onPrepareDialog so a rotation
     * keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2; onPrepareDialog hides any section whose
     * string is null or empty, so an empty string here means "not shown" rather than "blank".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity knows a fetch was under way and reloads the list with max
     * age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background loader for the track-info dialog, kept so the progress dialog's cancel handler
     * and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL for which isNewTrackUrl answers false, so no station page is fetched for
     * it; volatile so a read here sees the latest write from any thread, and it survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it;
     * onCreate uses a true value to force a playlist reload with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves the application label resource; the share code passes it to
     * AppIdentity.getAppName for the fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Operation 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission prompt or the
     * system settings screen; -1 means nothing pending. The same number is used as the permission
     * request code so onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; both are reset to -1 together on every path
     * that finishes or abandons the operation.
     */
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a quick series of shuffle or repeat messages replaces the text on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives, and the indicator methods read them afterwards.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound = false; //true if service is bound
    /**
     * Set before bindService is called so a second onStart or playTrack does not bind again while
     * the first connection is still on its way; onStop unbinds if either flag is set and clears
     * both.
     */
    private boolean serviceBindingStarted = false; //true if binding is started
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True when the playlist comes from the PlaylistManager (loaded from the JSON file or
     * expanded) rather than built directly from resource arrays; decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or the playlist view refreshes with an
     * idle service; each consumer clears it afterwards.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Per-action switches for the long-press menu; each is checked both when the menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it, and it
     * is saved across recreation.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is available.
     */
    private boolean refreshProgressPending;
    /**
     * Views below are looked up lazily by their setters; onStop nulls trackTitleView and seekBar
     * so the next start finds them again in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean blinkVisible = false;

    /**
     * Last text put in the title view; saved in the instance state and compared against the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so callbacks that may run elsewhere post their
     * UI work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each time the BlinkTimer fires, the current-time view flips between visible and invisible,
     * which marks a paused track; stopBlink leaves it visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * Updates the seek bar and time label from the service position and re-posts itself one second
     * later only while the service reports playing, so the loop ends on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has no position yet; the label then reads
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed
     * once, either when the service connects or when refreshPlaylistView finds the service idle.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Runs when the AudioService binding completes: stores the service, redraws the controls, then
     * reconciles the playlist object and any pending auto-play before the shuffle and repeat
     * indicators are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // to interact with the service
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service; the steps below check audioService for
            // null before using it.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Redrawn first so the seek bar and buttons reflect whatever the service is already
            // doing before the playlist reconciliation below.
            refreshPlaybackUi();

            // if paused on this playlist, blink the current time
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // refresh our reference to the playlist from the AudioService
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed ours so the next play
                // command has tracks to work on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's object and gives it to the adapter, so highlighting and the
                    // current index follow the service's state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track wins over the general flag; both are cleared so the
                // connection's later callbacks do not restart playback.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Read back from preferences rather than from the playlist, since the stored choice is
            // what the indicators show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps its old reference until onDestroy clears it.
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes: chooses the shared cache file, merges this
     * activity's own cache file into it, then starts a CacheSyncTask to reconcile the playlist
     * rows with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // to interact with the service
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            // The current cache is set before merging so the merge lands in "audio_cache.dat".
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio596789_cache.dat");
            // The task gets the activity through a field rather than a constructor, and onStop
            // cancels it through cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio596789.this;
            cacheSyncTask.execute();
        }

        // Drops the binding marker so no later code treats the stale connection as live.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the 'listening to' text for the given track
     *
     * @param item The selected track item
     * @return the 'Now Playing' text
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, adds the URI for web
        // links, and falls back to the bare URI when there is no title. For title "Song", artist
        // "Ann" and year "1999" it yields "Song (Ann, 1999)"; with only an album "Live" it yields
        // "Song (Live)". The result is formatted into the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // The bracket is opened only when at least one of artist, album or year is
                // present, so a title alone stays unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum)
                            nowPlaying = nowPlaying + ", " + album;
                        if (hasYear)
                            nowPlaying = nowPlaying + ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear)
                            nowPlaying = nowPlaying + ", " + year;
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // Web links add their URI after a space so the shared text carries the address as
                // well.
                if (item.isWebLink()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // With no title the URI itself is the best label; a null or empty URI leaves the
                // text empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Run the specified operation, checking for the WRITE_EXTERNAL_STORAGE permission if needed
     *
     * @param operation The operation to perform, 1..3 for ringtone, notification, or alarm
     * @param trackIndex the index of the track on which to perform the operation
     */
    private void runWithStoragePermission(final int operation, final int trackIndex) {
        // The operation and track are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads them back.
        pendingPermissionType = operation;
        pendingPermissionTrack = trackIndex;

        // Without the storage permission, either a rationale dialog is shown first (when the
        // platform says one is due) or the request goes straight out with the operation number as
        // request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialog, final int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596789.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale abandons the operation, so the
                                        // pending values are cleared.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
        } else {
            // Permission has already been granted
            switch (operation) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Ask the user to allow changing system settings, then continue the operation
     *
     * @param operation The operation to perform, 1..3 for ringtone, notification, or alarm
     * @param trackIndex the index of the track on which to perform the operation
     */
    private void requestWriteSettingsPermission(final int operation, final int trackIndex) {
        // Saved so onActivityResult can resume the same operation on the same track after the user
        // returns from the system settings screen.
        pendingPermissionType = operation;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where this package can be allowed to
                                // modify system settings; the result comes back to
                                // onActivityResult under request code 50.
                                final Intent settingsIntent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.lorrerel.joker"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /*
     * Load the playlist asynchronously in a background service
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The PlaylistManager service loads the JSON playlist file in the background and answers
        // with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAgeMillisecs goes along as
        // an extra for the manager to judge the file by, and onCreate passes 0 or 86400000 (one
        // day).
        final Intent pmIntent = new Intent("com.lorrerel.joker" + ".Audio596789.PlaylistManager.action.LOAD",
                null, this, Audio596789_PlaylistManager.class);
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596789_playlist.json");
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(pmIntent);
    }

    /**
     * May be called from a loader callback, so the fields are reset at once and all UI work is
     * posted to the main handler, which closes the progress dialog and opens the details dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // Station details are used only for a real ShoutcastInfo object, compared by
                    // reference against the shared empty instance.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // With a server name the title reads "track title", a blank line, then the
                        // server name; otherwise the track title alone.
                        trackInfoTitle = info.getServerName().length() > 0 ?
                                item.title + newline + newline + info.getServerName() : item.title;
                        // Builds a multi-line block: online or offline status, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so those sections of the dialog stay
                    // hidden for this kind of entry.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog, so the fields must
                    // be set before this call.
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // The indicator may be absent if the controls stub did not inflate, in which case nothing
        // is drawn.
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        switch (shuffleMode) {
            case SHUFFLE:
                // Shuffle on keeps the current drawable and tints it with the highlight colour;
                // the other modes reset the icon and use the dim colour.
                shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the shuffle mode and update the UI to reflect the current mode
     *
     * Only the shuffle mode for the current playlist is changed.  The saved preference is also updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The activity's playlist is switched and reshuffled first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode; it is reshuffled only when its tracks differ
        // from ours, so a shared or identical playlist is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The choice is stored under PLAYLIST_MODE so getShuffleMode and new playlists pick it up
        // later.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the highlight
        // tint, and OFF and unknown values the dim tint.
        switch (repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Both the service and the activity's playlist are updated so the next track choice
        // honours the mode whichever object is consulted.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Stored under REPEAT_MODE, read back by getRepeatMode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button id it
        // receives; the cancel listener covers Back or touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean forPlaying) {
        // The pause button shows only while the service plays and the playlist it plays is this
        // one; otherwise the play button shows. Exactly one of the two is visible after this runs.
        boolean showPauseButton = forPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the given cached file exists on local storage
     *
     * @param fileName the cached file name
     * @return true if the file exists
     */
    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise asks the
        // cache service for the file's path and checks that file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as a row no longer bound to data, is ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Subclasses may override to customize the parent locations
     *
     * @return array of class names for potential parent activites
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks whether a parent activity can be reached
     *
     * @return true if the parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Subclasses may override to enable a toolbar
     *
     * @return
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Subclasses may override to handle custom window color
     *
     * @return
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Subclasses may override to use a custom analytics activity title
     *
     * @return The activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596789_activity_title);
    }

    /**
     * Subclasses should override to customize for the specific activity
     *
     * @return The activity's type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Subclasses should override if this is a sub-activity of another, such as a Details activity
     *
     * @return True if this is a detail activiy
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or no playlist exists; otherwise true only if the
        // service's playlist is the same playlist by isSamePlaylist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which is per activity and holds
        // only the list position and playback state.
        return getSharedPreferences("com.lorrerel.joker.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, is parsed with valueOf; the playlist and service
        // fallbacks apply only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private boolean isNewTrackUrl(final String url) {
        // A null URL is never new. Any other URL counts as new until it equals lastBadHtml.
        return url != null && (!url.equals(lastBadHtml));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final
        // fallback.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    void savePlaybackState() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null)
            return;

        // The first fully visible row is saved as the list position; -1, meaning none is fully
        // visible, is stored as 0. refreshPlaylistView scrolls back to it.
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        int listIndex = 0;
        if (index != -1)
            listIndex = index;

        //save the current list top index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Playback state and current index are stored only when a playlist exists; the
                // list position is stored either way.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the system granted settings access with the manifest, so the runtime
        // check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /*
     * Some devices, such as tablets, have no telephony and do not allow ringtone settings
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE hides
        // the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the spinner; without a menu yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else
            refreshProgressPending = true;
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared too, so a later menu creation does not start a spinner for
        // work that has ended.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }

    private void refreshPlaybackUi() {
        // Looked up afresh on every call, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Live controls are shown only when the service is playing or holding this playlist;
        // otherwise everything resets to a "no track" state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so its progress values are positions
                // in the same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it still says no_track, so
                // newer now-playing text from a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getCurrentTitle());

                final int position = audioService.getPosition();
                String curTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    curTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }

                setCurrentTimeText(curTime);

                final int totalDuration = audioService.getDuration();
                setTotalTimeText(totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) : "0:00");

                // Starts the once-per-second progress loop; progressUpdater stops itself when
                // playback ends.
                if (audioService.isPlaying()) {
                    if (seekBar != null)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            } else
                seekBar.setProgress(0);

            // Only drags by the user seek, and the service is told to seek only while it plays
            // this playlist; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                            final boolean fromUser) {
                            // Update the time indicator to reflect the new position
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        public final void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        public final void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    }
            );

            // The buttons follow the service's playing flag, and updatePlayPauseButtons repeats
            // the this-playlist check.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Any pause blink is stopped so the reset time label stays visible.
            stopBlink();

            // Rows are redrawn so no row keeps a playing or paused highlight.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The playlist object goes to the manager through its static setter before the SAVE intent
        // starts, since the intent carries only the file name.
        final Intent smIntent = new Intent("com.lorrerel.joker" + ".Audio596789.PlaylistManager.action.SAVE",
                null, this, Audio596789_PlaylistManager.class);
        smIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596789_playlist.json");
        Audio596789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(smIntent);
    }

    /**
     * Set the track as a ringtone, notification or alarm sound
     *
     * @param trackIndex
     * @param ringtoneType
     */
    private void setTrackAs(final int trackIndex, final int ringtoneType) {
        // Stops first when external storage is not mounted, naming the sound type in the message.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index gives a null item and the "could not get selected item" message.
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            // Live streams cannot become a sound file, so they are refused.
            if (item.source.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Devices without telephony cannot take a ringtone; notification and alarm sounds are
            // still allowed there.
            if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // run this through a service so it can go on after the user leaves the activity
            final Intent intent = new Intent(this, SetRingtoneService.class);
            // The service gets the item, the playlist's folder and the ringtone type; it reports
            // back with RINGTONE_SET or ERROR broadcasts.
            intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the write-settings screen. If the user allowed access
        // and an operation is pending, it continues with the storage-permission step; otherwise
        // the pending operation is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    runWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = -1;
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
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596789_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout; NO_ID leaves the
        // inflated view with the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up after inflation so they exist; each route leads to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The RecyclerView is required: later methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final Intent intent = getIntent();

        if (appNameResId == -1)
            appNameResId = AppIdentity.getLabelRes(this);

        // restore the state saved before a configuration change
        boolean regenerateList = false;
        // After a configuration change the dialog fields, title, refresh flags and expandability
        // come back from the bundle; regenerateList becomes true when track info was showing or
        // being fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            regenerateList = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                regenerateList = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so a rotation does not flash the default text.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (intent != null) {
            // -1 means no track was requested for automatic playback.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // if we are already in the process of loading or expanding a playlist, wait for the notification
        if (!Audio596789_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596789_track_types,
                    R.array.Audio596789_track_files);

            // if the playlist is expandable, load the playlist from its file
            if (playlistExpandable) {
                needsRefresh = true;
                // Max age 0 is passed when the dialog state needs the list back, otherwise one day
                // (86400000 ms); the manager answers with a broadcast.
                loadPlaylist((showingTrackInfo || regenerateList) ? 0 : 86400000L);
            } else {
                // Not expandable: the playlist is built here from the four resource arrays, with
                // the saved shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.id = "Audio596789/" + "playlist_1037081_841869_596789";
                final Playlist.PlaylistExpander expander = baseExpander.withResources(Audio596789.this,
                        R.array.Audio596789_track_files, R.array.Audio596789_track_titles,
                        R.array.Audio596789_track_descriptions, R.array.Audio596789_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The owner class name identifies this activity's playlist; the service play
                // intent carries it as PLAYLIST_ID.
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability flag is recomputed; after recreation the restored
            // flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596789_track_types,
                        R.array.Audio596789_track_files);
                needsRefresh = playlistExpandable;
            }

            // Only expansion shows the refresh spinner; a plain load shows nothing.
            if (Audio596789_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);  // default theme color
    }

    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play) {
            // Play gives the service this playlist and asks it to start at the playlist's current
            // index, or 0 without a playlist. Nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // With this playlist active, previous and next go through the service; otherwise only
            // the local current index moves and the rows are redrawn, so the next play starts from
            // there.
            if (isPlayingThisPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                if (toast != null)
                    toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                if (toast != null)
                    toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffle, showing a toast for the new
            // state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the track position, which onContextItemSelected reads
        // back.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The info entry is added only when the item exists; otherwise the header falls
                // back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a telephony-capable device.
            if (ringtoneMenuEnabled && hasPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position set when the menu was built; the group id then picks
        // the action.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // Stored before dialog 3 opens, because onPrepareDialog for that
                            // dialog reads pendingTrackItem to start the right loader.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm first need system-settings write
                        // access, then the storage permission; both paths end in setTrackAs.
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Sharing builds "listening to" text for the chosen track and hands it to
                        // any app that accepts plain text; failures show a toast and fall through.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                            AppIdentity.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        // Downloads a cacheable, non-live track and plays it when the download
                        // completes.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            final int playPendingId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = trackItem.title;
                            // The play intent names the track, playlist owner, manager action
                            // prefix and title, so the service can start the right track even if
                            // this activity is gone by then.
                            final Intent serviceIntent = new Intent("com.lorrerel.joker.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID",
                                        currentPlaylist.ownerClass);
                            serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio596789_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);

                            // lets the AudioService load the playlist if needed
                            final Intent loadIntent = Audio596789_PlaylistManager.createLoadIntent(this,
                                    "Audio596789_playlist.json");
                            final PendingIntent loadPlaylistIntent =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0);
                            serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);
                            final PendingIntent playIntent =
                                    PendingIntent.getService(this, playPendingId, serviceIntent, 0);
                            if (playIntent != null) {
                                // The bound cache service is used directly; when unbound, a
                                // DOWNLOAD intent with the autoplay extras starts the cache
                                // service instead.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        // Download only, without autoplay, through the bound service or a DOWNLOAD
                        // intent.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                                return true;
                            } else {
                                final Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the pressed row is the current track of the
                        // playlist the service holds; otherwise they do nothing.
                        boolean doPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (doPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (doStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // Restart seeks the service to 0 when the row is the current track, and
                        // resets the cached progress for that URL either way when the cache
                        // service is bound; rows are then redrawn.
                        boolean doRestart = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (doRestart) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletes the cached file through the bound service or a DELETE intent
                            // when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                                return true;
                            } else {
                                final Intent deleteIntent = new Intent("com.lorrerel.joker.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group the switch knows reports the selection as handled; unknown groups go to
            // the superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Leaving the dialog by OK or cancel clears the flag so a later
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so a
                // later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the action bar with its icon or removed from the menu
        // entirely.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists that need it; a spinner requested before the
        // menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A still-running loader is cancelled so it cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's current title, unless it is empty or equals
                // no_track, plus the URI for web links; without a service track it falls back to
                // the playlist's current item, then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back after the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        // Anything not handled here is offered to the superclass.
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the list position and state even if the process is later killed.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (heading, divider line and text) is shown only when its string is
                // non-empty, and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //Restore ScrollView Position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // before that would have no content height to move through.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Preparing dialog 3 starts the matching loader: a station-page fetch for live
                // streams, an asset reader for packaged files, or a file loader for anything else.
                // Each reports through a listener that ends in showTrackInfo.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is fetched only when its URL differs from lastBadHtml.
                        // Otherwise the dialog opens with empty station info.
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackItem = item;
                            final Audio596789_TrackInfoResultListener metadataListener =
                                    new Audio596789_TrackInfoResultListener(this, item);
                            final HtmlFetchTask htmlFetchTask =
                                    new HtmlFetchTask(metadataListener);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(item.uri);
                        } else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingTrackItem = item;
                        final Audio596789_TrackInfoReadyCallback metadataListener =
                                new Audio596789_TrackInfoReadyCallback(this, item);
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset names are relative to the playlist's folder, so "tracks"
                                // and "a.mp3" open "tracks/a.mp3"; an empty or null folder leaves
                                // the name as is.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetFileName = item.uri;
                                if (folder != null && !"".equals(folder))
                                    assetFileName = folder + "/" + assetFileName;
                                assetTask.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio596789_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final FileTrackInfoLoader fileTask = new FileTrackInfoLoader(metadataListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        // No pending item, as after some recreations, leads to an "unable to get
                        // info" runnable instead of a loader.
                        mainHandler.post(new Audio596789_UnableToGetInfoRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, so the radio group shows
        // the current state each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is the default selection, replaced by the entry for the stored repeat mode.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code is the operation number passed by runWithStoragePermission; a grant
        // runs the operation on the stored track, and the pending values are cleared whatever the
        // answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconsidered here: an EXPANDED status starts a fresh
        // expansion, and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            // see if the playlist needs to be refreshed based on its max age
            final PlaylistStatus status = Audio596789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way, so onCreate's regenerateList
        // logic sees it.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only when it is showing; otherwise the
        // earlier value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start cycle; the flags stop a duplicate bind while a
        // connection is pending.
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            final Intent serviceIntent = new Intent("com.lorrerel.joker.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop, matching one to one.
        bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when null, and onStop unregisters and nulls all three, so
        // each start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.lorrerel.joker.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Draws the controls from whatever state is known now; the service connection redraws them
        // again when it arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would make a second save redundant.
        if (playlistExpandable && !Audio596789_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task is stopped because the cache service it reads is about to be unbound and
        // cleared.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindingStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are forgotten so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour was found, leaving the control bar background unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Update colors associated with theme choices
     *
     * @param newColor
     */
    private void applyThemeColors(int newColor) {
        // With -1, the highlight comes from the toolbar theme's text colour; if no theme resolves,
        // the earlier highlight stays.
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                highlightColor = newColor;
            }
        } else
            highlightColor = newColor;

        // The dim colour starts equal to the highlight and becomes the theme's inactive shade of
        // it when a toolbar theme exists.
        dimColor = highlightColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), highlightColor);
        }

        // Playback buttons and time labels take the highlight; shuffle and repeat start dim, and
        // the indicator methods re-tint them to the current modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(highlightColor);

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(highlightColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showToast(final String message) {
        // Empty or null messages are skipped; otherwise the one shared toast gets new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        // Looked up on first use; later calls reuse the view.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Return a name suitable for use as an analytics event name - all lower case
     *
     * @return
     */
    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(final int type) {
        int resId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers pass only the three types used here.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Set the track title and display it
     *
     * @param title
     */
    private void setTrackTitle(final String title) {
        statusText = title; // save in case we rotate screen
        // The view is looked up on first use or after onStop or playTrack cleared it.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    void stopBlink() {
        // The blinker stops only when both it and the time view exist, and the view is left
        // visible so the time is not stuck hidden mid-blink.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(final int position) {
        // The local index moves first so the row highlight and later state saves reflect the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an item or a bound service nothing is played.
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The service is given this playlist and a play intent for the chosen index.
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and the connection callback
            // redraws the controls; when bound, they are redrawn now.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    private void expandPlaylist() {
        final Intent pmIntent = new Intent("com.lorrerel.joker" + ".Audio596789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596789_PlaylistManager.class);
        // The manager receives a fresh playlist shell with this activity's id, modes and owner,
        // plus the resource ids it needs to fill it; SAVE_AFTER_EXPANDING has it write the file
        // afterwards. Completion arrives as PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio596789/" + "playlist_1037081_841869_596789";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio596789_PlaylistManager.setCurrentPlaylist(expander.build());

        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596789_track_files);
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596789_track_titles);
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596789_track_descriptions);
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596789_track_types);
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596789_playlist.json");
        pmIntent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefreshAnimation();
    }

    /**
     * Refresh the playlist view after changes to the playlist
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls hand the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596789));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        //restore the current list top index
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePlaybackState stored, or the top when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is idle, or is paused on a different
                // playlist. A pause on this same playlist is kept rather than overridden.
                if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(pendingAutoPlayTrack);
                // The explicit request is consumed even when playback was not started, so it fires
                // at most once.
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The general flag follows the same idle-or-other-playlist rule but starts track
                // 0.
                if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Keep the AudioService in step with a newly loaded or expanded playlist
     *
     * @param newPlaylist the new playlist
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing to sync without a bound service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist differs from ours but is the same playlist by identity,
            // the new object's current index is rebuilt from what the service is playing. A
            // service playlist of another identity leaves things unchanged.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service playlist's index is kept if it still points at the service's current
                // item. If not (say index 3 while the service plays track Y), Y is searched in the
                // new playlist by item, then by URI; finding it at 7 makes 7 current.
                int restoredIndex = servicePlaylist.getCurrentIndex();
                if (restoredIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(restoredIndex), audioService.getCurrentItem())) {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        restoredIndex = newPlaylist.indexOf(serviceItem);
                        if (restoredIndex == -1)
                            restoredIndex = newPlaylist.indexOfUri(serviceItem.uri);
                    } else
                        restoredIndex = -1;
                }

                if (newPlaylist.isValidIndex(restoredIndex))
                    newPlaylist.setCurrentIndex(restoredIndex);
            }

            // The new playlist takes the service's playback state so rows show playing or paused
            // correctly.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // need to make sure service is using same playlist object so index syncs
        audioService.setPlaylist(newPlaylist);
        // The service then holds the same object as the activity, so index changes made by either
        // are seen by both.
        audioService.startIndex = 0;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen reacts only to its own
            // tracks.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
                intent.getIntExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is parsed back with valueOf.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops any blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position, buttons and blink, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing redraws the whole control area, which also restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                }

                // Rows are redrawn after every state change so row indicators match.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a non-empty one is blanked when the
                // service is stopped and a real title is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            } else if ("com.lorrerel.joker.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.joker.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                final String message = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and the service's current
     * track, off the main thread, reading the activity's fields through the activity reference; it
     * reports whether any record changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio596789 activity;

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCached reflects the auto-cache setting: with it off, cached files are marked
                // unavailable.
                final boolean keepCached = CacheSettings.isAutoCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track.
                    final AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each row so onStop's cancel ends the loop promptly.
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameTrackAs(serviceItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An available record becomes unavailable when auto-cache is off or
                            // its file is gone.
                            if (cacheItem.available) {
                                if (!keepCached || !activity.cachedFileExists(cacheItem.fileName)) {
                                    changed = true;
                                    activity.audioCacheService.setAvailable(uri, false);
                                }
                            } else {
                                // A downloaded but unavailable record becomes available again when
                                // auto-cache is on and the file exists; otherwise it is reset to
                                // NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            final CacheItem.CacheState itemStatus = cacheItem.state;
                            // Queued records are downloaded when auto-download is on and the item
                            // is cacheable and not live; rows marked playing or streaming that are
                            // not the service's current track are set to STOPPED.
                            if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive())
                                    activity.audioCacheService.download(uri);
                            } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentItem)) {
                                changed = true;
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED to match
                        // the service; any other service state leaves it untouched and does not
                        // count as a change.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused())
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the availability checks run; rows whose records are
                    // already right are skipped without counting a change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setAvailable(uri, false);
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // After a load, the manager's playlist replaces ours, takes the stored modes, is
            // synced with the service, shown, saved again and, when the service had no playlist or
            // this one, pushed to it.
            if ("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison uses the
                // playlist the activity held until now.
                final boolean pushToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist regeneratedPlaylist = Audio596789_PlaylistManager.getCurrentPlaylist();
                if (regeneratedPlaylist != null) {
                    playlist = regeneratedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist makes the current time blink, as on
                    // connection.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion ends the same way as a load, without a save here since the manager was
                // asked to save after expanding; the refresh spinner stops in all cases.
                final boolean pushToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist regeneratedPlaylist = Audio596789_PlaylistManager.getCurrentPlaylist();
                if (regeneratedPlaylist != null) {
                    playlist = regeneratedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorrerel.joker.Audio596789.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs a reaction: it stops the spinner. Load and save
                // errors leave the screen as it is.
                final String status = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;

                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorrerel.joker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
