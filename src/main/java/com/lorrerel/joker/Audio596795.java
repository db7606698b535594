/*
 * Runs an audio playlist screen: a list of tracks with play, pause, seek, previous, next, shuffle
 * and repeat controls. Playback itself happens in a bound AudioService, and a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built directly from resource
 * arrays or obtained from the Audio596795_PlaylistManager service, whose load, expand and error
 * results arrive as local broadcasts; each new list is reconciled with the one the service holds,
 * so the playing track and state carry over. onStart binds both services and registers three
 * receivers and onStop undoes all of it, which is why most service calls first check for a null
 * reference. Setting a track as a ringtone, notification or alarm sound goes through a
 * write-settings step and then a storage-permission step, with pendingPermissionCode and
 * pendingTrackIndex carrying the request between the callbacks.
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
 * Acts as the click listener for the transport and mode buttons wired in onCreate, and as the
 * adapter's item-click and context-menu listener. List rows and buttons therefore all route into
 * the same playTrackAt, permission and service paths below.
 */
public class Audio596795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog. The info
     * dialog displays the assembled trackInfo fields, and onPrepareDialog fills them in every time
     * it is shown.
     */
    static final int INFO_DIALOG_ID = 2;
    /**
     * The progress dialog is shown first, and preparing it is what starts the background fetch.
     * showTrackInfo removes it with removeDialog, which discards the cached instance, so the next
     * request goes through onCreateDialog again.
     */
    static final int INFO_PROGRESS_ID = 3;
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen. isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, and onCreate fills it once from AppIdentity.getLabelRes. Both share paths use
     * it to name the app when no track text can be built.
     */
    int fallbackTitleRes;
    /**
     * Obtained in onCreate. onStart registers the three receivers through it and onStop
     * unregisters them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Menu group code of a sound request that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm. It is -1 when nothing is pending. onActivityResult resumes the flow
     * only while this field and pendingTrackIndex are both set.
     */
    private int pendingPermissionCode;
    /**
     * The playlist index of the chosen track; setAsRingtoneOrSound
     * receives it as the index. Every dialog and result path resets it and pendingPermissionCode
     * to -1 together.
     */
    private int pendingTrackIndex;
    /**
     * The item whose details are being fetched. It is saved under "GettingTrackInfo" so a
     * recreated screen can restart the fetch, and onPrepareDialog reads it when the progress
     * dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog reapplies it after the description is set; fresh details
     * reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The text fields rendered by onPrepareDialog, where a null or empty value hides that section.
     * They are saved and restored with the instance state so a recreated activity can redraw an
     * open dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up fields inside
     * it, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * A live stream whose URL equals this value skips the network fetch in onPrepareDialog. Being
     * volatile, reads always see the latest write from any thread. It is persisted under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo schedules the dialog until the user dismisses it with OK
     * or cancels it. onCreate uses it to choose the playlist load age, and onPrepareDialog fills
     * fields only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Background reconciliation of cache entries against the playlist. It is started each time the
     * cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The running info fetch, if any. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Whether the track arrays need the playlist manager to expand them. When true, the list comes
     * from the manager's load or expand broadcasts and is written back on stop; when false,
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean pendingRefresh;
    /**
     * The options menu's refresh item. It is set only when needRefreshAction keeps the item in the
     * menu, and it is null before the menu exists, which is why startRefreshAnimation may have to
     * defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu item existed. onCreateOptionsMenu
     * starts the animation once it finds the item. The flag is saved with the instance state so
     * the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu. It is set true for expandable
     * playlists, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is absent, it is
     * compared against the no_track string in several places, and it is saved under "StatusText".
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist this screen shows. Load and expand broadcasts replace it wholesale. When the
     * service already holds the same playlist, the connection callback swaps in the service's own
     * instance so both sides share one current index.
     */
    private Playlist playlist;
    private int toolbarColor;
    private PlayerType playerType;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast;
    /**
     * Tint for active controls and for a lit shuffle or repeat indicator; inactiveColor tints the
     * indicators when they are off. applyThemeColors sets both.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * bound becomes true only in onServiceConnected. binding marks a bindService call in flight so
     * onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Non-null from the first connection until onDestroy. Binding is asynchronous, so most callers
     * check for null first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null while it is registered. onStart registers one only when its field
     * is null, and onStop unregisters it and sets the field back to null, giving exactly one
     * registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flags that gate the context-menu entries and their handlers. The constructor sets all of
     * them to true.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private CacheBinding cacheBinding;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * The visibility the next blink tick applies to the current-time text; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, which is the
     * main thread for an activity. showTrackInfo and the fetch-error paths use it to reach the
     * dialogs.
     */
    private final Handler handler;
    /**
     * Used by onStart, playTrackAt and onStop; the same instance must be used to bind and to
     * unbind.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either when the service connects or when refreshList runs, and then reset to
     * -1.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 "none" sentinels and the default flags, and builds the service connections, the
     * blink timer and the progress poller here so that each of them captures this instance.
     */
    public Audio596795() {
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.pendingItem = null;
        this.lastBadHtml = null;
        this.showingTrackInfo = false;
        this.fallbackTitleRes = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same value until applyThemeColors replaces them in onCreate.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder carries a reference to the service rather than the service itself.
                // The null checks below cover a reference that yields nothing.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                audioServiceBound = true;
                // Redraws the controls from the service's state as soon as the service becomes
                // reachable.
                refreshPlaybackUi();
                // When the service is paused on this screen's own playlist, the blinking time
                // restarts, the same cue the Paused broadcast gives.
                if (audioService != null && Audio596795.this.isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Reconciles the two playlists. An empty service receives ours with auto-start
                // off. A service already holding the same playlist lends its instance to this
                // screen and to the adapter, so both share the current index and state. A service
                // on some other playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The launch track is played once and reset to -1 so a later reconnect does
                    // not replay it. Otherwise, a pending refresh starts from the first track.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    }
                    else if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
                // The indicators follow the saved preferences rather than the service, so they
                // still show the right modes after the playlist swap above.
                updateShuffleIndicator(Audio596795.this.getPlaylistMode());
                updateRepeatIndicator(Audio596795.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared here; audioService keeps its last reference until
                // onDestroy drops it.
                audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // Selects the shared cache index file, merges this screen's own cache file into
                // it, and then reconciles the entries with the playlist off the main thread.
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.mergeCache("Audio596795_cache.dat");
                // activity must be assigned before execute, because doInBackground reads it
                // immediately.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio596795.this;
                cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                cacheServiceBound = false;
                // Losing the cache service also drops cacheBinding.
                cacheBinding = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Alternates the current-time text between 0 (VISIBLE) and 4 (INVISIBLE).
                // INVISIBLE keeps the text's space, so the controls do not shift while playback is
                // paused.
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (blinkVisible) {
                        view = currentTimeView;
                        visibility = 0;
                    }
                    else {
                        view = currentTimeView;
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Audio596795.this.blinkVisible = !Audio596795.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Polls the service once a second. Each run reschedules itself only while the
                // service reports playing, so pausing or stopping ends the loop; refreshPlaybackUi
                // starts it again.
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the text falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }
    
    /**
     * Builds the share text for one item: the title, followed in parentheses by whichever of
     * artist, album and year are present, comma separated. For title "Song", no artist, album
     * "Live" and year "1999" the text is "Song (Live, 1999)". With none of the three it is just
     * "Song".
     */
    private String listeningToText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A web link adds its URI after the title, separated by a space, so the shared
                // text contains the address.
                if (item.isWebLink()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // With no title the URI stands alone. With neither a title nor a URI, the text
                // stays empty.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when it is empty, so callers
        // receive the formatted resource either way.
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Second permission step, after write-settings access. code is the menu group code 1, 2 or 3, and
     * it becomes the ringtone type 1, 2 or 4 that ringtoneTypeName accepts. Without storage
     * permission the request is made with code as the request code, so onRequestPermissionsResult can
     * tell the kinds apart. The pending fields stay set until that callback clears them.
     */
    private void handleStoragePermission(final int code, final int trackIndex) {
        // Recorded before the permission check so the rationale dialog and
        // onRequestPermissionsResult can read them later.
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = trackIndex;
        // Without the storage grant, the method asks for it and returns; the work then resumes in
        // onRequestPermissionsResult under this code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is made only after the user
            // accepts the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Only the positive button keeps the pending state alive for the permission
                        // result. Any other button or a cancel drops it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio596795.this.pendingPermissionCode = -1;
                                Audio596795.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio596795.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio596795.this.pendingPermissionCode);
                                break;
                            }
                            default: {
                                Audio596795.this.pendingPermissionCode = -1;
                                Audio596795.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio596795.this.pendingPermissionCode = -1;
                        Audio596795.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the request is made directly, with the group code
                // doubling as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, code);
            }
            return;
        }
        // The permission is already held, so the change happens now and the pending state is
        // cleared, because no permission callback will follow.
        switch (code) {
            case 1: {
                this.setAsRingtoneOrSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtoneOrSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * maxAgeMs is the largest acceptable age of the saved playlist file, in milliseconds. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeMs) {
        // The manager is a service, and the action string selects the load operation. The outcome
        // comes back as a local broadcast to PlaylistManagerReceiver, which onStart registers.
        final Intent intent = new Intent("com.lorrerel.joker.Audio596795.PlaylistManager.action.LOAD", null, this, Audio596795_PlaylistManager.class);
        // The same file name that expandPlaylist and savePlaylistToFile use, so a load reads the
        // last list that was saved or expanded.
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596795_playlist.json");
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }
    
    /**
     * Final step of the info fetch. It receives the item and its Shoutcast details, clears the
     * pending fetch so that cancelling and saved state no longer see one, and then builds the
     * dialog fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        // Posting through handler moves the dialog work onto the handler's thread, whichever
        // thread calls this method.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog and discards it, so the next info request creates
                    // a fresh one.
                    Audio596795.this.removeDialog(Audio596795.INFO_PROGRESS_ID);
                    String shoutcast;
                    // empty() is compared by reference, so only that exact instance counts as
                    // having no data. The path that skips a live stream's fetch passes it.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A known server name is placed after the title with an empty line between
                        // them: title "Radio" and server "Main" give "Radio", an empty line, then
                        // "Main".
                        if (shoutcastInfo.getServerName().length() > 0) {
                            Audio596795.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getServerName();
                        }
                        else {
                            Audio596795.this.trackInfoTitle = item.title;
                        }
                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate. Each line
                        // comes from a format string resource.
                        shoutcast = new StringBuilder().append(Audio596795.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(Audio596795.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator).append(Audio596795.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator).append(Audio596795.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator).append(Audio596795.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
                    }
                    else {
                        Audio596795.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio596795.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only the title, the Shoutcast block and the description remain.
                    Audio596795.this.trackInfoArtist = "";
                    Audio596795.this.trackInfoAlbum = "";
                    Audio596795.this.trackInfoYear = "";
                    Audio596795.this.trackInfoDescription = item.description;
                    // New details always start scrolled to the top.
                    Audio596795.this.trackInfoScrollY = 0;
                    Audio596795.this.showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and calls
                    // onPrepareDialog on every show; that call copies these fields into the view.
                    Audio596795.this.showDialog(Audio596795.INFO_DIALOG_ID);
                    Audio596795.this.isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, persists the choice, and shows the announcement when one is given. Callers from
     * the options menu pass null, so they get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String announcement) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the list immediately; turning it off only changes the
            // mode and keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when this screen has no playlist or the
            // service's list does not hold the same tracks as ours, so a service sharing our
            // tracks is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE, and getPlaylistMode reads it back with
                // valueOf. commit writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }
    
    /**
     * Only the tint tells on from off. SHUFFLE keeps the current icon and takes activeColor;
     * SEQUENTIAL and any other mode reset the shuffle icon and take inactiveColor. A layout
     * without the indicator is skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the mode on the service and on this screen's playlist, redraws the indicator, persists
     * the name under REPEAT_MODE for getRepeatMode, and shows the announcement if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }
    
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unrecognised modes use the plain icon in inactiveColor. ONE_TRACK switches
            // to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both repeating modes
            // end up tinted with activeColor.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * True for any non-null URL that differs from lastBadHtml, and false for null. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead of onClick.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * At most one of play and pause is visible. Pause shows only when playing is true and our
     * playlist is the one playing. 8 is GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean soundIsActive = playing && this.isPlaybackActive();
        // The buttons are looked up lazily because they come from the inflated controls stub; each
        // step is skipped when a button is not in the layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (soundIsActive) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (soundIsActive) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * First step when the app may not change system settings. It stores the pending request and
     * then asks whether to open the system settings screen.
     */
    private void requestWriteSettingsPermission(final int code, final int trackIndex) {
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio596795.this.pendingPermissionCode = -1;
                        Audio596795.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings page for this package. Request code 50 is the
                        // one onActivityResult matches, and the pending fields stay set until that
                        // result arrives.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.joker"));
                        Audio596795.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio596795.this.pendingPermissionCode = -1;
                        Audio596795.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio596795.this.pendingPermissionCode = -1;
                Audio596795.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * A single Toast instance is created lazily and reused, so each new message replaces the text
     * of the same toast. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * A value of -1 asks for the toolbar theme's text colour. If the theme attribute does not
     * resolve to a theme, activeColor keeps its earlier value.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        // inactiveColor defaults to the active colour and is derived from the theme when one
        // resolves.
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for the current modes.
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }
    
    /**
     * trackIndex is the playlist index and ringtoneType the ringtone type 1, 2 or 4. External
     * storage must be mounted, the item must not be a live stream, and a ringtone needs telephony.
     * The outcome comes back as a SetRingtoneService broadcast.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, such as removed or
        // shared, is refused with a toast that names the sound kind.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which falls through to the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they are refused with a toast that names
                    // the sound kind.
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the type are sent to SetRingtoneService,
                    // so this screen does not do the file work itself.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Marks the index as current in this screen's playlist and then asks the service to play it.
     * It requires recyclerView, which onCreate sets up.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        // The item is taken from the adapter. An index the adapter cannot resolve returns without
        // touching the service, although the playlist's current index has already moved.
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null) {
            return;
        }
        // Nothing plays while the service reference is null.
        if (this.audioService != null) {
            // Hands our playlist to the service with auto-start off; the explicit play intent
            // below chooses the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", currentIndex);
            // startService keeps the service running after this screen unbinds, and the
            // TRACK_INDEX extra selects the track.
            this.startService(intent);
            // Dropped so that setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, this binds with the same intent and
            // onServiceConnected redraws later; otherwise it redraws now.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels. Any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(stringId);
    }
    
    /**
     * statusText is stored even when the view is absent, so onSaveInstanceState and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The expander's output is stored with setCurrentPlaylist before the service starts. The resource
     * array ids travel as intent extras, and the expanded list is saved to the same file that
     * startPlaylistLoad reads.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorrerel.joker.Audio596795.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596795_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Uses the same id as the direct build in onCreate, so both paths describe the same
        // playlist.
        playlistExpander.id = "Audio596795/playlist_1037081_841869_596795";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio596795_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596795_track_files);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596795_track_titles);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596795_track_descriptions);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596795_track_types);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596795_playlist.json");
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        this.startRefreshAnimation();
    }
    
    private void refreshList() {
        // Returns early if onCreate has not set up the list yet.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this screen as click and context-menu listener;
        // later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio596795));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the list position that savePlaylistState stored under listIndex in this
        // activity's own preferences, defaulting to the top.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only when the service is idle, or paused on a different playlist, so it
        // never interrupts this playlist's own session. autoPlayTrack is cleared either way. For
        // example, with autoPlayTrack 3 and the service paused on another playlist, track 3 plays;
        // if the service is paused on this playlist, nothing happens.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh there is nothing to start, and pendingRefresh is left
                // unchanged.
                if (!this.pendingRefresh) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.pendingRefresh = false;
        }
    }
    
    /**
     * A named file shared across activities for the shuffle and repeat modes. getPreferences, by
     * contrast, is private to this activity class and holds the list position and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.lorrerel.joker.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The saved name wins and defaults to OFF, so the fallback chain runs only when no preferences
     * object is returned. valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Uses the same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default
     * SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Persists the list position, the playback state name and the current index to this activity's
     * preferences. It does nothing before the layout manager exists.
     */
    void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example in an empty list,
            // so position 0 is stored instead.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when this screen's playlist is the one the service holds. Broadcast handling,
     * seeking, and delegating previous and next to the service all depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 (M) apps needed no special grant to write system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Also clears the deferred request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws the seek bar, the times, the title and the play/pause buttons from the service. The
     * seek bar is looked up on every call because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                // With a track loaded, the seek bar's range is the track duration. The title is
                // taken from the service only if none is shown yet or it reads no_track. A
                // position or duration of -1 displays 0:00.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    // Starts the once-a-second progress polling while the track plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while our playlist is the active one.
                // Programmatic setProgress calls pass fromUser as false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio596795.this.audioService != null) {
                            if (Audio596795.this.isPlaybackActive()) {
                                Audio596795.this.audioService.seekTo(progress);
                            }
                            Audio596795.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // With no active playback, the controls are disabled and zeroed, no_track is
                // shown, blinking stops, and the list is redrawn so the row states clear.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The manager receives the playlist through the static setCurrentPlaylist slot rather than
     * through the intent; the intent names only the target file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.lorrerel.joker.Audio596795.PlaylistManager.action.SAVE", null, this, Audio596795_PlaylistManager.class);
        intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596795_playlist.json");
        Audio596795_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops blinking and leaves the time visible. If either the timer or the view is absent,
     * nothing changes.
     */
    void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
    
    /**
     * Returns false without a bound cache service or a file name. Otherwise it checks the path the
     * cache service reports for that name on disk. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    // Hands a freshly loaded playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Needs both the service and a playlist; otherwise the service is left untouched.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the receiver calls this, this.playlist is already the new list. If the
                // service's list matches it, only the playback state is copied. Otherwise the
                // current index is carried over only when the service holds the same playlist; any
                // other playlist returns early and the service keeps its list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the playing
                    // item. Otherwise the playing item is looked up in the new list, first by item
                    // and then by URI; a track that was at index 3 and moved to 5 in the reloaded
                    // list is found at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes on the service's playback state before it is handed over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Unless the early return fired, the new list replaces the service's list, including
            // when the service held none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    @Override
    public final void onItemClick(final int index) {
        // Negative indices, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Builds the long-press menu. Each entry's item id is the row position, which
        // onContextItemSelected reads back as the track index, and the group id selects the
        // action. An out-of-range position gives an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists; otherwise a generic
                // header is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition setAsRingtoneOrSound
            // checks before it sets a ringtone.
            if (this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596795_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio596795.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code from requestWriteSettingsPermission. The result code is not used;
        // instead the grant is read again with canWriteSettings. On success the flow moves on to
        // the storage step only if both pending values are still set, and a refusal clears them.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // Null views are ignored; each branch is chosen by view id.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist, with player type 0.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                }
                else {
                    intent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When our playlist is active, the service changes tracks. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback. With no
            // playlist, a toast reports it.
            if (this.isPlaybackActive()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaybackActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes and announces the result.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track position set in onCreateTrackContextMenu; -1 is passed on
        // to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6: {
                // Stores the item and shows the progress dialog; preparing that dialog starts the
                // fetch. Without a playlist or an item, the click is consumed and nothing happens.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingItem = item;
                        this.showDialog(Audio596795.INFO_PROGRESS_ID);
                    }
                }
                return true;
            }
            case 1: {
                // Each sound kind goes through the write-settings step only when that grant is
                // absent, and then through the storage step; the group code 1, 2 or 3 travels with
                // the track index. When the menu flag is off the click is still consumed.
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                // Shares the item's listening text as plain text through ACTION_SEND, using the
                // app name when the text is empty. An error shows a toast and nothing is sent.
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.listeningToText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.fallbackTitleRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download and then play, for cacheable non-live items only. Both
                    // PendingIntents take fresh request codes from IdGenerator so they are not
                    // merged with earlier ones. One plays this track index on AudioService; the
                    // other reloads the saved playlist file.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.lorrerel.joker.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", playlist.ownerClass);
                        }
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX", Audio596795_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio596795_PlaylistManager.createLoadIntent(this, "Audio596795_playlist.json");
                        playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY and
                        // the play PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(cacheIntent);
                        }
                        eventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download only, under the same cacheable and non-live rule, without autoplay,
                    // either directly or through a DOWNLOAD intent.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the click does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the selected row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the active
                // playlist, so they cannot halt some other playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Restart. For the current track of the active playlist, it seeks to 0 and also
                // zeroes the cached progress when the cache service is bound. For any other row,
                // only the cached progress is zeroed, which needs the cache service. The list is
                // redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached copy directly when the cache service is bound, and
                        // otherwise through a DELETE intent to that service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.lorrerel.joker.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio596795_activity_title);
        // The transport controls live in a ViewStub and are inflated here, before any of their
        // buttons are looked up.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list view is required; later code such as playTrackAt and refreshPlaybackUi uses
        // recyclerView without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; the constructor leaves it at -1.
        if (this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = AppIdentity.getLabelRes(this);
        }
        boolean showingOrGettingTrackInfo;
        // Restores the dialog and refresh state that onSaveInstanceState wrote. A pending fetch
        // item also counts as showing info, which later affects the playlist load age.
        if (bundle != null) {
            showingOrGettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingOrGettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Shows the saved title right away, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingOrGettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the service and the playlist exist;
            // -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // A load or expand that is already running is left to finish, and its broadcast will
        // deliver the playlist. On a fresh start the expandable flags are recomputed; after
        // recreation they come from the bundle.
        if (Audio596795_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596795_track_types, R.array.Audio596795_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio596795_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596795_track_types, R.array.Audio596795_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (86400 s × 1000). While track info is showing or being
                // fetched, 0 is passed as the age instead.
                this.startPlaylistLoad(!this.showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes and shown at once, without involving the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio596795/playlist_1037081_841869_596795";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio596795_track_files, R.array.Audio596795_track_titles, R.array.Audio596795_track_descriptions, R.array.Audio596795_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        // Volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colours from the toolbar theme; onToolbarSwatchReady reapplies
        // them with the value it receives.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case INFO_DIALOG_ID: {
                // The info view is created here, and its fields are filled in onPrepareDialog each
                // time the dialog shows. OK or cancel ends showingTrackInfo, so a recreated screen
                // does not reopen the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio596795.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio596795.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case INFO_PROGRESS_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back or an outside touch stops the running fetch, clears the
                // pending item and discards the dialog. When no task is running, the cancel only
                // closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio596795.this.pendingTask != null) {
                            Audio596795.this.pendingTask.cancel(true);
                            Audio596795.this.pendingTask = null;
                            Audio596795.this.pendingItem = null;
                            Audio596795.this.removeDialog(Audio596795.INFO_PROGRESS_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when the flag is
        // off.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item stays only for playlists that need it. An animation requested before
        // the menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any running info fetch, then drops the pending item and the service reference
        // before the superclass tears down.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position before expanding; the expand replaces the playlist, and
                // refreshList restores the saved position afterwards.
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat options need a playlist; without one, the item falls through to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text is chosen in order: the service's current title when it has a track
                // and the title is not no_track, plus the URI for web links; otherwise the
                // playlist's current item; otherwise the app name.
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        String prefix = listeningText;
                        if (listeningText.length() > 0) {
                            prefix = listeningText + " ";
                        }
                        listeningText = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.listeningToText(this.playlist.getCurrentItem());
                }
                String text;
                if (listeningText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.fallbackTitleRes));
                }
                else {
                    text = listeningText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false for the shuffle items, so after the mode changes they are
                // also passed to super.onOptionsItemSelected.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and track state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Audio596795.INFO_DIALOG_ID) {
            // Copies the saved fields into the view each time the info dialog shows. The title
            // falls back to track_has_no_title. Each of artist, album, year, Shoutcast and
            // description shows its heading, divider and text only when it is non-empty, and is
            // set GONE (8) otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is applied in a posted runnable so it runs after the new text
                        // has been laid out. trackInfoScrollY comes from saved state, or is 0 for
                        // fresh details.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio596795.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == Audio596795.INFO_PROGRESS_ID) {
            // The source picks the fetch. A live stream gets Shoutcast statistics unless its URL
            // equals lastBadHtml. An asset is read for tags from its file descriptor, and anything
            // else is read for tags from the stream URL. With no pending item the progress dialog
            // is dismissed and the failure is reported.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        // Kept as pendingItem while the fetch runs, so onSaveInstanceState can
                        // restart it after recreation.
                        this.pendingItem = item;
                        final Audio596795_TrackInfoResultListener shoutcastListener = new Audio596795_TrackInfoResultListener(this, item);
                        final HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream URL equal to lastBadHtml skips the network and shows the info with
                    // no Shoutcast data.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final Audio596795_TrackInfoReadyCallback tagListener = new Audio596795_TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when it is non-empty: folder
                        // "tracks" and URI "a.mp3" open "tracks/a.mp3". With no folder, the URI
                        // itself is the asset path.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and a posted
                        // runnable shows the info without tags.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio596795_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileTrackInfoLoader streamTask = new FileTrackInfoLoader(tagListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, a posted runnable reports that the info could not be fetched.
            if (this.handler != null) {
                this.handler.post(new Audio596795_UnableToGetInfoRunnable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved modes; an
        // unrecognised repeat mode checks the off entry.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem selectedShuffleMenuItem = shuffleSubMenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleMenuItem != null) {
                    selectedShuffleMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem selectedRepeatMenuItem = repeatSubMenu.findItem(itemId);
                if (selectedRepeatMenuItem != null) {
                    selectedRepeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the menu group codes that handleStoragePermission used, and
        // they map to sound types 1, 2 and 4 as they do there. A denied or empty result does
        // nothing. The pending state is cleared afterwards for every code, including codes passed
        // to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload. An EXPANDED status re-expands from the resources,
        // SAVED reloads the file if it is at most 24 hours old, and any other status leaves the
        // playlist as it is.
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus playlistStatus = Audio596795_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only while a fetch is in progress; onCreate treats its presence as
        // an open info request.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll is read only while the dialog shows. Otherwise the key is not
        // written, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service only if no binding exists and none is in flight; the START
        // action with player type 0 creates the service if needed. The cache service is bound on
        // every start because onStop always unbinds it.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            final Intent intent = new Intent("com.lorrerel.joker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Registers each local receiver once per start; onStop unregisters them and sets them back
        // to null.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorrerel.joker.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Draws the current state now; onServiceConnected redraws again once the binding
        // completes.
        this.refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file unless the manager is already saving
        // or expanding.
        if (this.playlistExpandable && !Audio596795_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        // Stops cache reconciliation; the task checks isCancelled between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.playbackConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, and the setters look them up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * toolbarColor of -1 means no toolbar colour, so the controls background is left unchanged.
     * The theme colours are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int activeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(activeColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // The layout for this screen; the stub, the list and the controls looked up in onCreate
        // come from it.
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Reacts to playback broadcasts only while this screen's playlist is the one the
            // service holds; otherwise every broadcast is ignored.
            if (!Audio596795.this.isPlaybackActive()) {
                return;
            }
            if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
                intent.getIntExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
                // STATE must be a PlaybackState name. valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException when the extra is absent.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position and the blinking
                    // while the new title appears.
                    case Preparing: {
                        if (Audio596795.this.audioService != null) {
                            Audio596795.this.setTrackTitle(Audio596795.this.audioService.getCurrentTitle());
                        }
                        Audio596795.this.updatePlayPauseButtons(true);
                        Audio596795.this.resetBlink();
                        if (Audio596795.this.seekBar != null) {
                            Audio596795.this.seekBar.setProgress(0);
                        }
                        Audio596795.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the position, shows the play button, stops the blinking, and
                    // blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (Audio596795.this.seekBar == null) {
                            Audio596795.this.seekBar = (SeekBar)Audio596795.this.findViewById(R.id.seekbar);
                        }
                        if (Audio596795.this.seekBar != null) {
                            Audio596795.this.seekBar.setProgress(0);
                        }
                        Audio596795.this.setCurrentTimeText("0:00");
                        Audio596795.this.updatePlayPauseButtons(false);
                        Audio596795.this.resetBlink();
                        if (Audio596795.this.statusText != null && !Audio596795.this.statusText.equals(Audio596795.this.getString(R.string.no_track))) {
                            Audio596795.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws everything, which also restarts the progress polling.
                    case Playing: {
                        Audio596795.this.refreshPlaybackUi();
                        Audio596795.this.updatePlayPauseButtons(true);
                        Audio596795.this.resetBlink();
                        break;
                    }
                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused: {
                        Audio596795.this.updatePlayPauseButtons(false);
                        if (Audio596795.this.blinkTimer != null) {
                            Audio596795.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so their indicators follow.
                final RecyclerView.Adapter adapter = Audio596795.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio596795.this.seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, defaulting to 0, and moves
                    // both the bar and the time text.
                    final int position = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);
                    Audio596795.this.seekBar.setProgress(position);
                    Audio596795.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // shown, the new text is replaced by an empty title, as in the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio596795.this.getString(R.string.no_track);
                }
                else if (Audio596795.this.audioService != null && Audio596795.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio596795.this.statusText != null && !Audio596795.this.statusText.equals(Audio596795.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio596795.this.setTrackTitle(nowPlaying);
            }
            else if ("com.lorrerel.joker.broadcast.ERROR".equals(action)) {
                // An error replaces the title text; a null message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio596795.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Runs on an AsyncTask worker thread and reaches the playlist and both services through
     * activity. Its result reports whether any cache entry changed, so onPostExecute knows whether
     * to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio596795 activity;
        
        @Override
        protected final Boolean doInBackground(final Void... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run.
                final boolean autoCache = CacheSettings.isAutoCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean active = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Unless our playlist is active, the current item is the empty item, so no row
                    // matches it.
                    final AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean matches = item.isSameTrackAs(currentItem);
                        // An available entry stays available only when auto-cache is on and its
                        // file is on disk; otherwise it becomes unavailable. An unavailable
                        // DOWNLOADED entry becomes available under the same test, and otherwise
                        // its state resets to NONE. Example: an available entry with auto-cache
                        // off becomes unavailable and changed turns true.
                        if (this.activity.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.available) {
                                if (!(autoCache && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setAvailable(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // A QUEUED entry starts downloading when auto-download is on and the
                            // item is cacheable and not live. An entry marked PLAYING or STREAMING
                            // that is not the service's current item in the active playlist is set
                            // to STOPPED.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !matches)) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row being played gets STREAMING or PLAYING, or PAUSED when playback
                        // is paused; in any other service state it is left as it is.
                        if (active && matches) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // With no playback service, only the availability rules run; queue and play
                    // states are not touched.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (this.activity.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.available) {
                                if (autoCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setAvailable(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setAvailable(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Redraws only if the task finished without being cancelled, changed something, and
            // the list still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService;
            if ("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out before this.playlist is replaced, so it compares the service's
                // playlist with the old one. The service adopts the new list only if it had none
                // or was already holding the previous version of this playlist.
                updateService = Audio596795.this.audioService != null && (Audio596795.this.audioService.getPlaylist() == null || Audio596795.this.audioService.getPlaylist().isSamePlaylist(Audio596795.this.playlist));
                // The saved shuffle and repeat choices override whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = Audio596795.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio596795.this.getPlaylistMode();
                final Playlist loadedPlaylist = Audio596795_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio596795.this.playlist = loadedPlaylist;
                    Audio596795.this.playlist.repeatMode = repeatMode;
                    Audio596795.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state onto the
                    // new list, refreshList shows it, and the list is saved back to its file.
                    Audio596795.this.syncServicePlaylist(Audio596795.this.playlist);
                    Audio596795.this.refreshList();
                    Audio596795.this.updateShuffleIndicator(Audio596795.this.getPlaylistMode());
                    Audio596795.this.updateRepeatIndicator(Audio596795.this.getRepeatMode());
                    Audio596795.this.savePlaylistToFile();
                    // Hands the new list to the service as decided above and resets startIndex.
                    if (updateService) {
                        Audio596795.this.audioService.setPlaylist(Audio596795.this.playlist);
                        Audio596795.this.audioService.startIndex = 0;
                    }
                    Audio596795.this.refreshPlaybackUi();
                    // If our playlist is active and paused, the blinking resumes, as it does on
                    // reconnect.
                    if (Audio596795.this.audioService != null && Audio596795.this.isPlaybackActive() && Audio596795.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio596795.this.blinkTimer != null) {
                        Audio596795.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built from the resource arrays instead,
                // and that result arrives as PLAYLIST_EXPANDED.
                Audio596795.this.expandPlaylist();
            }
            else if ("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load, but does not save here because expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // even when no list came back.
                updateService = Audio596795.this.audioService != null && (Audio596795.this.audioService.getPlaylist() == null || Audio596795.this.audioService.getPlaylist().isSamePlaylist(Audio596795.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio596795.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio596795.this.getPlaylistMode();
                final Playlist expandedPlaylist = Audio596795_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio596795.this.playlist = expandedPlaylist;
                    Audio596795.this.playlist.repeatMode = repeatMode2;
                    Audio596795.this.playlist.shuffleMode = shuffleMode2;
                    Audio596795.this.syncServicePlaylist(Audio596795.this.playlist);
                    Audio596795.this.refreshList();
                    Audio596795.this.updateShuffleIndicator(Audio596795.this.getPlaylistMode());
                    Audio596795.this.updateRepeatIndicator(Audio596795.this.getRepeatMode());
                    if (updateService) {
                        Audio596795.this.audioService.setPlaylist(Audio596795.this.playlist);
                        Audio596795.this.audioService.startIndex = 0;
                    }
                }
                Audio596795.this.stopRefreshAnimation();
            }
            else if ("com.lorrerel.joker.Audio596795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and only ERROR_EXPANDING stops the refresh
                // animation. valueOf throws IllegalArgumentException for an unknown name.
                final String statusName = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio596795.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorrerel.joker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.joker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
