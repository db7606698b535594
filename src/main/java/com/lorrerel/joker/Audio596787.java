/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls, driving
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers; onStop saves, unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or obtained from
 * Audio596787_PlaylistManager through load, expand and save requests whose results return as
 * broadcasts. Shuffle and repeat modes persist in named preferences, and list position and
 * playback state in activity preferences. A per-track context menu sets system sounds after
 * permission checks, shares, caches and opens track-info dialogs.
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
 * Serves as click listener for the transport buttons, which onCreate wires to this, and as
 * item-click and context-menu listener for the PlaylistAdapter built in refreshAdapter. The
 * playlist field is the activity's own view of the tracks, while audioService may hold another
 * playlist. isPlayingCurrentPlaylist decides whether a control acts on the service or only moves
 * the local selection.
 */
public class Audio596787 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set as the id of every playlist this activity builds: the resource-built one in onCreate and
	 * the shell handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio596787/playlist_1037081_841869_596787";
	/**
	 * Passed with every load, expand and save request and to createLoadIntent in the
	 * cache-and-play path, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio596787_playlist.json";
	/**
	 * Name of the shared preferences file returned by getPrefs, which holds the shuffle and repeat
	 * modes. The list index and player state go to getPreferences(MODE_PRIVATE) instead, which is
	 * a separate file for this activity.
	 */
	private static final String PREF_FILENAME = "com.lorrerel.joker.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Keys in the activity's private preferences, written by savePlaybackPosition. LIST_INDEX_KEY
	 * is read back by refreshAdapter to restore the list's scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	/**
	 * When the cache service connects, it is switched to this file first, and the older
	 * per-activity file is then merged into it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String OLD_CACHE_FILENAME = "Audio596787_cache.dat";

	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so an open or loading track-info dialog, the status line and the refresh-action flags
	 * survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	/**
	 * Holds the parcelable pending track-info item. If it is present on restore, a track-info load
	 * was still in progress.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY
			= "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Intent extras shared with AudioService, AudioCacheService and the playlist manager.
	 * EXTRA_TRACK_INDEX tells the player which playlist position to start.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.lorrerel.joker.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.lorrerel.joker.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.lorrerel.joker.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.lorrerel.joker.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.lorrerel.joker.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.lorrerel.joker.PlaylistManager.extra.FILENAME";

	private static final String ACTION_RINGTONE_SET = "com.lorrerel.joker.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.lorrerel.joker.SetRingtoneService.ERROR";

	/**
	 * Broadcasts sent by the playlist manager for this activity. onStart subscribes
	 * PlaylistManagerReceiver to all five through the local broadcast manager.
	 */
	private static final String ACTION_PLAYLIST_LOADED
			= "com.lorrerel.joker.Audio596787.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED
			= "com.lorrerel.joker.Audio596787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED
			= "com.lorrerel.joker.Audio596787.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED
			= "com.lorrerel.joker.Audio596787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR
			= "com.lorrerel.joker.Audio596787.PlaylistManager.broadcast.ERROR";

	/**
	 * Player broadcasts handled by AudioServiceReceiver, which is registered in onStart and
	 * removed in onStop.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.lorrerel.joker.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
			= "com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.lorrerel.joker.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.lorrerel.joker.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.lorrerel.joker.broadcast.ERROR";

	/**
	 * Request codes 1 to 3 serve both as the runtime permission request code and as the value kept
	 * in permissionRequestCode. This lets onRequestPermissionsResult map them back to a
	 * RingtoneManager sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen opened by requestWriteSettings and
	 * checked in onActivityResult.
	 */
	private static final int CHANGE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. They
	 * share numeric values with the request codes but live in a separate id space.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids encode the action chosen for a track, while the item id carries the
	 * track index. onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6; groups 11 to 19 are
	 * dispatched by onContextItemSelected.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. Used as the max-age argument to
	 * loadPlaylist from onCreate and onRestart.
	 */
	private static final long ONE_DAY = 1000L * 60L * 60L * 24L;

	private static boolean useDefault = true;

	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable
	 * queries it with the tag material.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar color from onToolbarSwatchReady, applied as the background of the control bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state. Several places compare it with the no_track string to decide whether the
	 * title may be overwritten.
	 */
	private String statusText;
	/**
	 * Obtained from the binder in onServiceConnected and cleared in onDestroy. Callers test it for
	 * null because the service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track-info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text. It is saved with the instance state and restored by
	 * a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog. fillTrackInfo sets them, and they are saved and
	 * restored with the instance state, so the dialog can be rebuilt after recreation without a
	 * new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
	 * read in onPrepareDialog to choose a loader. showTrackInfo, cancelling the progress dialog,
	 * and onDestroy all clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background loader for track info, kept so that cancelling the progress dialog or destroying
	 * the activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's URI by isNewHtml; a live item whose URI equals it gets the info
	 * dialog without a page fetch. Because the field is volatile, a write from any thread is
	 * visible to the main-thread reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need expansion by the playlist manager. It switches onCreate
	 * to loadPlaylist, lets onRestart reload, and makes onStop save the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the service and the playlist are present.
	 * onServiceConnected and refreshAdapter consume it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu, or null when the menu has not been created yet or the
	 * item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before refreshItem existed. onCreateOptionsMenu
	 * starts it once the item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is showing. Its OK and cancel handlers clear it, and
	 * onSaveInstanceState saves it so the dialog is brought back after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	/**
	 * Views are looked up lazily and cached. onStop sets trackTitleView and seekBar back to null,
	 * so the next access finds them again. A null trackTitleView also lets refreshPlaybackUi
	 * overwrite the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the app label resource; used for the share fallback text.
	 */
	int appNameResId = -1;
	/**
	 * permissionRequestCode and pendingTrackIndex carry the chosen sound type and track across the
	 * confirm dialog, the write-settings screen and the permission callback. -1 means nothing is
	 * pending, and every ending path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a quick series of messages replaces the text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls. They start from a fixed value until applyThemeColors replaces
	 * them from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set once bindService has been called, and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, and onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The first four gate the context menu entries and are checked both when the menu is built and
	 * when an entry is chosen. shareMenuEnabled decides whether the options menu keeps its share
	 * item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread. Used to hand track-info results and failures back to the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track to play automatically, taken from the launching intent's AutoPlayTrack extra; -1 means
	 * none. It is reset to -1 once used, so a later reconnection does not replay it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Player connection. On connect it refreshes the controls, reconciles the activity's playlist
	 * with the one the service holds, and finally performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service; the result is checked for null before
			// the playlist steps below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service holds this same playlist, the activity adopts the service's instance,
			// so both share one object and its current index. A service with no playlist or an
			// empty one receives the activity's playlist. A service holding some other non-empty
			// playlist is left alone, and nothing is adopted.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track index from the intent takes precedence over autoPlayPending.
				// Both are consumed here, so reconnecting later does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: selects the cache file, merges the older one, and starts a CacheSyncTask
	 * to reconcile the playlist's cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The current cache file is selected before the older file is merged in, and the sync
			// task is started only after both calls.
			cacheService.setCurrentCache(CACHE_FILENAME);
			cacheService.mergeCache(OLD_CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the elapsed-time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// With blinkVisible starting false, the first tick hides the time, the second shows
			// it, and so on. If the time view is missing, a tick does nothing.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once per second and reposts itself only while isPlaying is true,
			// so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Title "Song", album "Live", artist "Band" and year "1999" give "Song
	 * (Live, Band, 1999)"; with only a year it is "Song (1999)". Web-link items append a space and
	 * the URI. An item without a title uses its URI alone.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Without album, artist or year, the title is used as it stands, with no
				// parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					String details = itemTitle + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					itemTitle = details + ")";
				}
				if (item.isWebLink()) {
					title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					title = itemTitle;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		// Even when the title stays empty, the result is still the listening_to text formatted
		// with an empty argument.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Applies the chosen sound once the storage write permission is held. With the permission, it
	 * calls setSoundFromItem at once and clears the pending fields. Otherwise it keeps which and
	 * trackIndex pending and requests the permission, first through a confirm dialog when the
	 * platform asks for a rationale. The result arrives in onRequestPermissionsResult under the
	 * same request code.
	 */
	private void setSoundWithPermission(int which, int trackIndex) {
		permissionRequestCode = which;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								// Both buttons share this listener. Only OK goes on to the
								// permission request; any other outcome drops the pending request.
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									}

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio596787.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										return;

									default: {
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					which);
			return;
		}
		// Request codes map to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is
		// alarm. Any other code sets nothing.
		switch (which) {
			case REQUEST_RINGTONE:
				setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing maxAge in
	 * milliseconds. The outcome returns as ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED,
	 * and the latter triggers expandPlaylist. onCreate passes 0 while a track-info dialog is
	 * involved and ONE_DAY otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lorrerel.joker.Audio596787.PlaylistManager.action.LOAD", null,
				this, Audio596787_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity and means no station data. With a server name,
	 * the title becomes the track title, an empty line, then the server name. Artist, album and
	 * year are cleared so values from a previous track do not show.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			// The platform line separator joins the title parts and the five status lines.
			String line = System.getProperty("line.separator");
			trackInfoTitle = info.getServerName().length() > 0
					? item.title + line + line + info.getServerName() : item.title;
			// A nonzero online field selects the online text. The block lists status, current and
			// unique listeners, peak, maximum and bitrate, one per line.
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ line + getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners)
					+ line + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ line + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ line + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a track-info fetch. The task and pending item are cleared at once, so a later
	 * onSaveInstanceState does not store the item as still loading. The dialog changes are posted
	 * through handler, so they run on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than only dismissed, so the next
					// request builds it anew through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					// A new result starts the description at the top; onPrepareDialog scrolls to
					// this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode show the plain shuffle icon in the inactive color. SHUFFLE
	 * only switches the tint to the active color and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode and shows the message. Switching to SHUFFLE shuffles the local playlist. The
	 * service's playlist is shuffled as well when there is no local playlist or its tracks differ
	 * from the local one's.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf in getShuffleMode; commit writes
				// synchronously before the toast.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null for a silent change; the shuffle button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unlisted modes show the plain repeat icon in the inactive color. ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, then on the local playlist, redraws the indicator and persists
	 * it under REPEAT_MODE_KEY, in the same order as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on the button id. cancelListener
	 * handles dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist, so playback of another playlist still shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a connected cache service or a file name. Otherwise the cache service resolves
	 * the name to a path that must exist on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URI other than lastBadHtml. When lastBadHtml is null, every non-null
	 * URI counts as new, and a null URI never does.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reached only when canWriteSettings is false, which happens only on API 23 and later. It
	 * keeps the sound type and track pending, and OK opens the system write-settings screen.
	 * onActivityResult then resumes with setSoundWithPermission if access was granted.
	 */
	private void requestWriteSettings(int which, int trackIndex) {
		permissionRequestCode = which;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the screen for this app only.
								intent.setData(Uri.parse("package:com.lorrerel.joker"));
								startActivityForResult(intent, CHANGE_SETTINGS_REQUEST_CODE);
								return;
							}

							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the loaded playlist to the audio service, keeping the playing track current.
	private void syncServicePlaylist(Playlist list) {
		// Nothing happens without a service or a list. When the service has no playlist, the list
		// is simply handed over.
		if (audioService != null && list != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null) {
				Playlist.prepare();
				// When the service's playlist matches the activity's, only the playback state is
				// copied. A service playing an unrelated playlist is left untouched by the early
				// return.
				if (!nowPlaying.matches(playlist)) {
					if (!nowPlaying.isSamePlaylist(list)) {
						return;
					}
					// The service's current index is reused only if it still points at the
					// service's current item. Otherwise the playing item is looked up in the new
					// list, first as an item and then by URI. For example, if the playing item now
					// sits at position 5 of the new list, indexOf returns 5 and that becomes the
					// list's current index.
					int currIndex = nowPlaying.getCurrentIndex();
					if (currIndex == -1
							|| !AudioItem.isSameTrack(nowPlaying.getItem(currIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							currIndex = list.indexOf(nowPlayingItem);
							if (currIndex == -1) {
								currIndex = list.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							currIndex = -1;
						}
					}
					if (list.isValidIndex(currIndex)) {
						list.setCurrentIndex(currIndex);
					}
				}
				// Copies the service's playback state so the list rows can show it.
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * textColor -1 means no swatch color, so the active color comes from the toolbar theme's text
	 * color; if no toolbar theme resolves, activeColor keeps its previous value. The inactive
	 * color is derived from the theme and the active color, or equals the active color without a
	 * theme. Transport buttons, title and times get the active color; shuffle and repeat start
	 * inactive until updateModeIndicators re-tints them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and, for ringtones, a phone-capable device. Each failure shows a long toast and
	 * returns. On success, SetRingtoneService does the work and reports through the broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setSoundFromItem(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony can still set notification and alarm sounds; only
					// ringtones are refused.
					if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The local current index is set even when nothing can be played. Playback needs an adapter
	 * item at the position and a service instance, and the play intent carries the index. When the
	 * service is not bound yet, a bind is started so that onServiceConnected refreshes the
	 * controls later.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Nulling the cached view makes refreshPlaybackUi look it up again and overwrite the
			// title with the new track's.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Alarm is tested first. Ringtone and notification map to their own strings, and any other
	 * type throws IllegalArgumentException. Callers pass only the three RingtoneManager types.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					stringId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					stringId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even if the view cannot be found, so saved state and the no_track
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell with the id, current modes and owner class, and hands it to
	 * the manager through the static setCurrentPlaylist. It then sends the resource array ids from
	 * which the manager fills it. Completion arrives as ACTION_PLAYLIST_EXPANDED, which stops the
	 * refresh animation started here, or as an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorrerel.joker.Audio596787.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio596787_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio596787_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596787_track_files);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596787_track_titles);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio596787_track_descriptions);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596787_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once; later calls only swap its playlist. The stored list index (0 if
	 * none) is restored as the scroll position. Any pending autoplay then runs if a service and a
	 * playlist exist.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Autoplay therefore happens when the service is
				// active, or when it is paused on a different playlist.
				if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				// The explicit index is consumed even when the service state meant playback was
				// skipped.
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			// Either autoplay request is tried once and then dropped.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
	}

	/**
	 * The stored name, defaulting to OFF, normally decides. The playlist, the service and finally
	 * OFF are consulted only if getPrefs returns null. A stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. Called from onPause and before a manual
	 * refresh, so refreshAdapter can scroll back.
	 */
	void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central check used by the controls and receivers: true only with a service whose playlist
	 * isSamePlaylist reports as this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no separate grant is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view or, before the menu exists, records the request in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears any request still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * holds this playlist and has a track, the bar's range is the duration, progress polling
	 * restarts while playing, and the seek listener is attached. Otherwise the controls reset to
	 * 0:00, the title becomes no_track, blinking stops and the list redraws.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view is not cached yet or no real
					// status text is shown, so text set by a broadcast, such as an error message,
					// stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String pos;
					if (position != -1) {
						seekBar.setProgress(position);
						pos = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						pos = "0:00";
					}
					setCurrentTime(pos);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service still plays this
						// playlist; the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static holder before the request starts,
	 * so the manager receives this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorrerel.joker.Audio596787.PlaylistManager.action.SAVE", null,
				this, Audio596787_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio596787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores the time view's visibility, so stopping does not leave it hidden mid-blink. Without
	 * a cached time view, nothing is stopped.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the modes through getShuffleMode and getRepeatMode, so stored preferences take
	 * precedence over the playlist's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu. Only a valid index gets entries. A null item still gets the sound
	 * and share entries under a generic header, but no track-info entry. The track index becomes
	 * each entry's item id.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. With access granted and a request
	 * pending, the flow moves on to the storage permission step; without access, the request is
	 * dropped. The superclass is always called afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == CHANGE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play resumes at the playlist's current index, or 0 without a playlist, after handing
			// the playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this playlist. Otherwise they
				// just move the local selection and redraw the list.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context entries carry the track index as their item id and the action as their group id;
		// see onCreateTrackContextMenu.
		int trackIndex = item.getItemId();
		// An item id of -1 carries no track and goes to the superclass.
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != MENU_GROUP_TRACK_INFO) {
				switch (groupId) {
					case MENU_GROUP_RINGTONE:
						if (ringtoneEnabled) {
							// Sound entries need write-settings access first and storage
							// permission second. Either step may leave the request pending for a
							// later callback.
							if (canWriteSettings()) {
								setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
								return true;
							}
							requestWriteSettings(REQUEST_RINGTONE, trackIndex);
							return true;
						}
						break;

					case MENU_GROUP_NOTIFICATION:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
								return true;
							}
							requestWriteSettings(REQUEST_NOTIFICATION, trackIndex);
							return true;
						}
						break;

					case MENU_GROUP_ALARM:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(REQUEST_ALARM, trackIndex);
								return true;
							}
							requestWriteSettings(REQUEST_ALARM, trackIndex);
							return true;
						}
						break;

					case MENU_GROUP_SHARE:
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem shareItem = playlist.getItem(trackIndex);
								if (shareItem != null) {
									String trackDescription = describeTrack(shareItem);
									// The fallback share text names the app when the description
									// is empty.
									if (trackDescription.length() == 0) {
										trackDescription = getString(R.string.listening_to,
												AppIdentity.getAppName(this, appNameResId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
											.show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;

					case MENU_GROUP_CACHE_AND_PLAY:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
								// Distinct request codes from IdGenerator keep each PendingIntent
								// separate, so a second cache-and-play does not replace an earlier
								// one's intent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.lorrerel.joker.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
								playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
								}
								playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
										Audio596787_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);
								}
								// The play intent also carries a PendingIntent that reloads the
								// stored playlist, plus the manager's action prefix and the owner
								// class as playlist id.
								Intent loadIntent = Audio596787_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// Goes directly through the bound cache service when it is
									// connected. Otherwise the download action is started as a
									// service intent, with autoplay set and the play PendingIntent
									// attached.
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
												getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
										cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
										cacheIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									getAnalyticsEvent();
									getActivityTitleForAnalytics();
									return true;
								}
								// Reached only if PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
								return true;
							}
						}
						break;

					case MENU_GROUP_CACHE:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
									return true;
								}
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
								return true;
							}
						}
						break;

					case MENU_GROUP_CANCEL_DOWNLOAD:
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;

					// Play and resume both restart the chosen track through playTrack.
					case MENU_GROUP_PLAY:
					case MENU_GROUP_RESUME:
						playTrack(trackIndex);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;

					case MENU_GROUP_PAUSE:
						// Pause and stop act only on the track the service is playing from this
						// playlist; for any other track, the entry falls through.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break;

					case MENU_GROUP_STOP:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break;

					case MENU_GROUP_REWIND:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// For the playing track, the player seeks to 0 and the cached progress
							// is reset. For any other track, only the cached progress is reset,
							// which needs the cache service.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUrl(trackIndex), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;

					case MENU_GROUP_DELETE_CACHED_FILE:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.lorrerel.joker.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break;

					// Unknown groups defer to the superclass. Every break above ends at the return
					// true below, so the event counts as handled even when no action ran.
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores dialog and flag state, reads the autoplay extra, and
	 * then obtains the playlist. A playlist that needs no expansion is built from the resource
	 * arrays and shown at once. An expandable one is loaded through the manager, unless the
	 * manager is already loading or expanding, in which case no second request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596787_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppIdentity.getLabelRes(this);
		}

		// Set when a track-info load was in progress at save time; it lowers the load's max age to
		// 0 below.
		boolean gettingTrackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio596787_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596787_track_types,
					R.array.Audio596787_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, when the activity is recreated with the info dialog open, maxAge is
				// 0; otherwise it is 86,400,000 ms.
				long limitMillis = (showingTrackInfo || gettingTrackInfoPending) ? 0L : ONE_DAY;
				loadPlaylist(limitMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander withResources = expander.withResources(this,
						R.array.Audio596787_track_files,
						R.array.Audio596787_track_titles,
						R.array.Audio596787_track_descriptions,
						R.array.Audio596787_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClass = getClass().getName();
				playlist = withResources.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags here; after recreation they come from
				// the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596787_track_types,
						R.array.Audio596787_track_files);
			}
			if (Audio596787_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's OK and cancel handlers clear
	 * showingTrackInfo, so it is not restored later. Cancelling the progress dialog stops the
	 * running loader, clears the pending item, and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * The share item is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh animation requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track-info loader and drops the pending item and the service reference before
	 * the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle selections apply the mode but leave handled false, so the superclass also sees them.
	 * Repeat selections count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expanding, so refreshAdapter can restore
				// it when the new playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				String trackDescription = "";
				// Share text prefers the service's playing track and adds the URI of a web-link
				// item. It falls back to the playlist's current item, and finally to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}

				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
							AppIdentity.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground, and
	 * clears configChanging.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * Runs every time a managed dialog is shown. For the info dialog, each section appears only
	 * when its text is non-empty; after fillTrackInfo, that hides artist, album and year, which it
	 * clears. For the progress dialog, it starts the loader that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live items fetch a page unless their URI is the last one recorded as bad; in
				// that case the dialog opens at once with empty Shoutcast info.
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new TrackLoadHandler(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				// The callback runs on the main thread and opens the info dialog itself.
				MetadataFetchCallback callback = new MetadataFetchCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String assetUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist's folder when one is set: folder audio
						// and URI a.mp3 give audio/a.mp3. An empty or missing folder uses the URI
						// alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new ShowTrackTask(this, item));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read through FileTrackInfoLoader from
				// their URI.
				FileTrackInfoLoader loader = new FileTrackInfoLoader(callback);
				trackInfoTask = loader;
				loader.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is dismissed and a failure toast is shown. Both
			// are posted so that they run after this prepare call returns.
			if (handler != null) {
				handler.post(new UnableToGetInfoTask(this));
			}
		}
	}

	/**
	 * Checks the submenu item for the current shuffle and repeat modes each time the menu opens,
	 * so the menu matches changes made through the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem child = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem child = repeatMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With the permission granted, the pending track's sound is set; a denial sets nothing. Either
	 * way both pending fields are cleared, including for codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react. The manager's stored status decides: EXPANDED triggers a
	 * fresh expansion, SAVED triggers a load with a one-day max age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio596787_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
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

	/**
	 * Marks recreation for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog is visible. Otherwise the key is
	 * omitted, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * The player is bound unless a bind is already outstanding. The cache service is bound on
	 * every start and unbound on every stop. Each receiver is registered only if its field is
	 * null, and the controls are refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lorrerel.joker.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			serviceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			serviceFilter.addAction(BROADCAST_POSITION_CHANGED);
			serviceFilter.addAction(BROADCAST_TRACK_CHANGED);
			serviceFilter.addAction(BROADCAST_ERROR);
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
			ringtoneFilter.addAction(ACTION_RINGTONE_ERROR);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			playlistManagerFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			playlistManagerFilter.addAction(ACTION_PLAYLIST_SAVED);
			playlistManagerFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			playlistManagerFilter.addAction(ACTION_PLAYLIST_ERROR);
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops cached views. cacheService is nulled here, while audioService is kept until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio596787_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no swatch color, so the control bar keeps its background.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored modes, sync the service and redraw. LOADED also saves the playlist
	 * back, refreshes the controls and restarts blinking when paused, while EXPANDED stops the
	 * refresh animation. NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean startPlayback = true;

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// startPlayback stays true only when the service exists and holds either no
				// playlist or this same one, so the later audioService call never runs with a null
				// service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					startPlayback = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Audio596787_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// When the manager could not load the stored playlist, it is rebuilt by expansion.
				expandPlaylist();
				return;
			}

			if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					startPlayback = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Audio596787_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			// Of the remaining actions, only ERROR is examined; an ERROR_EXPANDING status stops
			// the refresh animation.
			if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;

						default:
							return;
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
	 * Ignores every player broadcast while the service holds another playlist, so playback from
	 * another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateStr = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Preparing shows the pause button and resets the time before a position
					// exists.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped clears the title to an empty string unless it already shows
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing does a full refresh, which also restarts the once-a-second
						// progress polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the player is
				// stopped and the status is not no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Only ERROR is handled among the remaining actions; its message replaces the title.
			if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String text = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a background thread and reads playlist, cacheService and audioService from the
		 * activity. The loop checks isCancelled, so onStop can cut it short. Returns whether any
		 * cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// Auto-cache decides whether downloaded files are kept available; auto-download
				// decides whether QUEUED items restart.
				boolean keepCacheDownloads = CacheSettings.isAutoCacheEnabled();
				boolean restartCacheDownloads = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemCurrent = audioItem.isSameTrackAs(current);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// An available entry whose file is gone, or any available entry
								// when auto-cache is off, is marked unavailable. A DOWNLOADED but
								// unavailable entry becomes available again when its file exists
								// and auto-cache is on, and drops to NONE otherwise.
								if (cacheItem.available) {
									if (!(keepCacheDownloads && cachedFileExists(cacheItem.fileName))) {
										cacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheDownloads && cachedFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries restart when auto-download is on and the item is
								// cacheable and not live. PLAYING or STREAMING marks left on any
								// track that is not the service's current one become STOPPED.
								if (restartCacheDownloads && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !itemCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the player state. Any other player state leaves its entry as it was.
							if (isCurrentPlaylist && itemCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only availability is reconciled, by the same rules as
					// above.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.available) {
									if (keepCacheDownloads && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCacheDownloads && cachedFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
