/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onStart binds the audio and cache
 * services and registers local broadcast receivers; onStop saves the playlist, cancels the cache
 * sync, unbinds and unregisters. A plain playlist is built straight from resource arrays. An
 * expandable one is loaded or expanded by the playlist manager service, whose broadcasts replace
 * the playlist field and sync it into the service. Shuffle and repeat modes are stored in one
 * preferences file, which the icons and menus read back, and are applied to both the local and the
 * service playlist. Context-menu groups lead to ringtone setting through permission steps,
 * sharing, cache downloads and a track info dialog filled by background lookups.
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

import com.lorrerel.joker.CacheItem.CacheState;
import com.lorrerel.joker.Playlist.RepeatMode;
import com.lorrerel.joker.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio596793 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Ids of the two managed dialogs. Showing the working dialog makes onPrepareDialog start an
	 * info lookup for pendingTrackItem, and showTrackInfo swaps it for the track info dialog once
	 * a result arrives.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_WORKING = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, if the
	 * grant was given, resumes the pending sound op.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean retaining;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the track resources need expanding by the playlist manager. The list then arrives
	 * by broadcast, is saved again in onStop and is reloaded in onRestart. It is kept across
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Each flag gates one context-menu entry in onCreateTrackContextMenu and the matching group in
	 * onContextItemSelected, so both must be changed together.
	 */
	private boolean shareEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it,
	 * onPrepareDialog refuses to refill the view without it, and it is saved so a recreated
	 * activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * Decides in onCreateOptionsMenu whether the share action is forced into the toolbar with its
	 * icon or removed from the menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable delegates
	 * to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean sEnabled = true;

	/**
	 * Last text passed to setTrackTitleText. It is kept even when the view is missing, saved
	 * across recreation, and compared with the no_track string to decide whether a title may be
	 * replaced or cleared.
	 */
	private String statusText;
	/**
	 * Background lookup started by onPrepareDialog for the working dialog. The dialog's cancel
	 * handler and onDestroy cancel it, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing the working
	 * dialog; it is saved as a parcelable, and a restored value also makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Saved and restored with the instance state. A live stream whose URL equals it counts as not
	 * new in isNewTrackUrl, so onPrepareDialog shows that item without fetching stream metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Tints for icons and time labels. Both start at the same fixed value and are replaced by
	 * applyThemeColors from the toolbar theme or from the swatch text color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Stays -1 until onCreate resolves the app label resource; the share actions use it to build
	 * the fallback text from the app name.
	 */
	int appNameResId = -1;
	private int lastRotation = -1;
	/**
	 * Op code (1 ringtone, 2 notification, 3 alarm) and track of a sound request that waits on a
	 * permission step; -1 means none is pending. They survive the round trip through the
	 * permission dialog or the settings screen and are reset to -1 once the request finishes, is
	 * declined or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this activity shows. It is built from resources in onCreate or replaced by playlist
	 * manager broadcasts. When the service already holds the same logical list, the field takes
	 * the service's instance so both share current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever runs
	 * first with both a playlist and a service, refreshList or onServiceConnected, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One toast reused by showToast; each call changes its text and shows it again instead of
	 * building a new toast.
	 */
	private Toast toast = null;
	/**
	 * Set between a bindService call and onStop, so onStart does not bind again while the
	 * connection callback is pending. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceStarting = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
	 * label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set by onServiceConnected and cleared on disconnect or onStop; playTrackAt binds the service
	 * itself when this is false.
	 */
	private boolean serviceBound = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	// Layout manager used for maintaining scroll positions
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded view serves as a progress spinner. It is null before the menu
	 * exists and when refresh is not needed, so spinner requests are then deferred through
	 * progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh action in the options menu. It is set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the spinner is requested before the menu item exists; onCreateOptionsMenu then
	 * expands it. It is saved so a restart during expansion shows the spinner again.
	 */
	private boolean progressWhenReady;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and refilled in
	 * onPrepareDialog on each showing.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog text. onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog reapplies it after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts that onPrepareDialog shows; a null or empty value hides that section's
	 * heading, rule line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Toolbar swatch color applied as the music controls' background.
	 */
	private int toolbarColor;
	private boolean cacheBound;
	/**
	 * Set on cache connection and cleared in onStop. While it is null the download and delete
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Sync task started on each cache connection; onStop cancels it so it stops walking the
	 * playlist.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created on the main thread with the activity; showTrackInfo and the info runnables are
	 * posted through it so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The binder carries a reference to the service; audioService is checked for null
			// below before the playlist and auto-play steps.
			ServiceBinder localBinder = (ServiceBinder)binder;
			audioService = (AudioService)localBinder.serviceReference.get();
			serviceBound = true;
			// Refreshing first lets the seek bar, labels and buttons show the service's current
			// track before any auto-play request is handled.
			refreshPlaybackUi();
			// A service paused on this activity's list starts the blink, so the time label flashes
			// as it does after a Paused broadcast.
			if (audioService != null && isServicePlayingPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{

				if (blinkTimer != null)
				{
					blinkTimer.start();
				}

			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this list without starting playback. A service already
				// on the same logical list lends its instance to the activity and the adapter, so
				// both see one current index and state. A service on another list is left as it
				// is.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

				} else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested auto-play track wins over a pending auto-play. Both flags are cleared
				// here so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are read back from preferences, not from the service, so they show the stored
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service. Each connect sets up the cache and starts a new sync task,
	 * and a disconnect clears the bound flag and the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			ServiceBinder localBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)localBinder.serviceReference.get();
			cacheBound = true;

			// The current cache is chosen before the activity's own cache file is merged into it,
			// so the sync task that follows sees the merged entries.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio596793_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity's playlist, services and list view through this
			// reference, so it must be set before execute.
			cacheTask.activity = Audio596793.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}

	};
	private AudioService audioService;
	private CacheBinding cacheBinding;

	/**
	 * Each tick of the timer flips the current-time label between visible and invisible, so while
	 * paused the label blinks. stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{

		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service for its position once a second. It posts itself again only while isPlaying
	 * is true, so the loop ends by itself on pause or stop, and refreshPlaybackUi or a Playing
	 * broadcast restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int seekPos = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00 rather than formatted.
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");

				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text from an item. For example, title T, artist A, no album and year Y give
	 * "T (A, Y)", and only album B gives "T (B)". A web link gets its URI appended after a space.
	 * Without a title the URI alone is used, and a null item or one with neither title nor URI
	 * yields an empty label.
	 */
	private String buildTrackLabel(final AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// Only present fields are joined, with artist first, then album, then year,
					// each separated by a comma and a space.
					String info = title + " (";
					if (hasArtist)
					{
						info += artist;
						if (hasAlbum)
						{
							info += ", " + album;
						}
						if (hasYear)
						{
							info += ", " + year;
						}
					} else if (hasAlbum)
					{
						info += album;
						if (hasYear)
						{
							info += ", " + year;
						}
					} else if (hasYear)
					{
						info += year;
					}
					info += ")";
					title = info;
				}
				if (item.isWebLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;

				}
				label = title;
			} else if (item.uri != null && item.uri.length() > 0)
			{
				label = item.uri;
			}
		}
		// The result always passes through the listening_to format, even when the label is still
		// empty.
		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * Runs op code 1, 2 or 3 for a track once external storage write access is held. Without it,
	 * the op and track are stored and the permission is requested, after a rationale dialog when
	 * the platform asks for one; onRequestPermissionsResult then finishes the op. With access, the
	 * ringtone service starts and the pending op is cleared.
	 */
	private void setSoundWithPermission(final int opCode, final int trackIndex)
	{
		permissionRequestCode = opCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog only asks; the actual request is made from its positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both buttons share this listener. Only the positive one requests the
							// permission, and the stored op code doubles as the request code so
							// the result can be mapped back to ringtone, notification or alarm.
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio596793.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, opCode);
			}
			return;
		}
		// Any op code other than 1 to 3 starts nothing and only clears the pending state.
		switch (opCode)
		{
		case 1:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as an extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(final long maxAge)
	{
		Intent loadIntent = new Intent(
			"com.lorrerel.joker.Audio596793.PlaylistManager.action.LOAD", null,
			this, Audio596793_PlaylistManager.class);
		loadIntent.putExtra(
			"com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596793_playlist.json");
		loadIntent.putExtra(
			"com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Result callback of an info lookup. The pending task and item are cleared at once, then the
	 * dialog work is posted to the main thread, where the working dialog is removed and the info
	 * texts are filled before the track info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo data)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public final void run()
				{
					removeDialog(DIALOG_ID_WORKING);
					// ShoutcastInfo.empty() is compared by identity and means no metadata. In that
					// case only the item title is shown and the stream section stays empty, so
					// onPrepareDialog hides it.
					if (data != null && data != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						// When a server name is present it is placed under the item title after a
						// blank line, for example "Station", then an empty line, then "Now
						// playing".
						trackInfoTitle = data.getServerName().length() > 0 ? item.title + newLine + newLine +
							data.getServerName() : item.title;
						trackInfoShoutcast = "";
						// One line each for online state, current and unique listeners, peak,
						// maximum and bitrate; any non-zero online value counts as online.
						trackInfoShoutcast += getString(data.online != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) +
							newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							data.currentListeners, data.uniqueListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
							data.peakListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
							data.maxListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, data.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// sections and shows only title, stream block and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh result starts scrolled to the top, unlike a restored dialog, which
					// keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewTrackUrl(item.uri);
				}

			});
		}
	}

	/**
	 * Tints the shuffle button: the active color for SHUFFLE and the inactive color otherwise,
	 * resetting the icon for the other modes. When the controls are not inflated the view is
	 * missing and nothing happens.
	 */
	private void updateShuffleIcon(final ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
		{
			return;
		}
		int color;
		switch (mode)
		{
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = inactiveColor;
			break;
		case SHUFFLE:
			color = activeColor;
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, stores it under
	 * PLAYLIST_MODE and shows the message when there is one. Turning shuffle on reorders the local
	 * list at once.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		} else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled separately only when there is no local list or its
			// tracks differ from the local list's.
			if (mode == ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getShuffleMode reads this preference back, so the stored name decides the icon,
				// the menu check and the next toggle.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint. A missing view means the controls were
	 * not inflated.
	 */
	private void updateRepeatIcon(final RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null)
		{
			return;
		}
		int color;
		switch (mode)
		{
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

	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the REPEAT_MODE
	 * preference that getRepeatMode reads back, then shows the message when there is one.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons, so callers tell them apart by the which argument; a
	 * back-press or outside cancel goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener ok,
		final DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok)
			.setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Shows pause only when playing is true and the service is on this activity's list, otherwise
	 * play, so the two are never visible together. Both buttons are looked up lazily and cached in
	 * their fields.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		boolean isPlayingPlaylist = playing && isServicePlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file for the given path is present on disk
	private boolean cacheFileExists(final String path)
	{
		// The name is mapped to a full path by the cache service; a null service, a null or an
		// empty name all count as missing.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null and for the URL that last failed. Only a URL other than lastBadHtml counts
	 * as new.
	 */
	private boolean isNewTrackUrl(final String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the op, then on OK opens the system screen for this app's write-settings permission.
	 * onActivityResult checks the outcome and continues with setSoundWithPermission, so both
	 * grants are needed. Declining or cancelling clears the pending op.
	 */
	private void requestWriteSettingsPermission(final int opCode, final int trackIndex)
	{
		permissionRequestCode = opCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorrerel.joker"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}

				}
			}, new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	// Keeps the service's playlist in step with a newly loaded playlist
	private void syncWithServicePlaylist(final Playlist newPlaylist)
	{
		// When the service has no list, the new one is handed over as is. Otherwise, when the
		// service list differs from the current playlist and is a different logical list from the
		// new one, nothing changes and the service keeps its list.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.prepare();
			if (!serviceList.matches(playlist))
			{
				if (!serviceList.isSamePlaylist(newPlaylist))
				{
					return;
				}
				// The service keeps its current track across the swap. Its index is reused when it
				// still points at the service's current item; otherwise the item is looked up in
				// the new list first by identity and then by URI, and a null item gives -1.
				int index = serviceList.getCurrentIndex();
				if (index == -1 ||
					!AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = newPlaylist.indexOf(item);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else
					{
						index = -1;
					}
				}
				// An index rejected by isValidIndex, such as -1 from both failed lookups, leaves
				// the new list's current index as it was.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state, so rows built from it match what
			// the service is doing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(final String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}
		// The toast is created with empty text on first use and reused afterwards.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}

	}

	/**
	 * An active value of -1 means the text color of the toolbar theme is used; any other value is
	 * taken as is. With -1 and no toolbar theme, activeColor keeps its previous value.
	 */
	private void applyThemeColors(int active)
	{
		if (active == -1)
		{
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				active = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
				activeColor = active;
			}
		} else
		{
			activeColor = active;
		}
		// The inactive tint equals the active one unless a toolbar theme exists, which then
		// derives a dimmer shade from the active color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
				activeColor);
		}
		// Play, pause, prev, next, the title and both time labels take the active tint; shuffle
		// and repeat start in the inactive tint until their update methods apply the stored modes.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks storage, playlist, index, live source and phone support in that order and shows a
	 * long toast for the first failure. Only then is SetRingtoneService started with the item, the
	 * playlist folder and the type; its results arrive as broadcasts to SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(final int trackIndex, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An index outside the playlist gives a null item and the could-not-get-item message.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Can't set a ringtone for an (infinite) live stream
		if (item.source.isLive())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Need Phone service to set a ringtone
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Looks the label up lazily; without the controls inflated the text is dropped.
	 */
	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}

	}

	/**
	 * Makes the index current in the local list, then asks the service to play it. With no adapter
	 * item or no service nothing is sent, although the local current index has already moved.
	 */
	private void playTrackAt(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item == null || audioService == null)
		{
			return;
		}
		// The service gets this list with auto-start off, so the track only plays through the play
		// intent with its index.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
			audioService.getClass());
		playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Dropping the cached title view makes refreshPlaybackUi replace the title with the new
		// track's.
		titleView = null;
		// Without a connection the play intent is also used to bind, and onServiceConnected then
		// refreshes the UI; with one the UI is refreshed right away.
		if (!serviceBound)
		{
			serviceStarting = true;

			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			refreshPlaybackUi();
		}

	}

	private void setCurrentTimeText(final String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}

	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int type)
	{
		int stringId;
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * statusText is stored even when the view cannot be found, so it is still saved and compared
	 * against no_track later.
	 */
	private void setTrackTitleText(final String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}

	}

	/**
	 * Publishes a playlist with the list id, the stored modes and this class as owner to the
	 * manager, then starts the EXPAND action with the resource arrays of files, titles,
	 * descriptions and types, asking it to save afterwards.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorrerel.joker.Audio596793.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio596793_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio596793/playlist_1037081_841869_596793";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The manager works on this current list; PlaylistManagerReceiver takes the finished list
		// back through getCurrentPlaylist.
		Audio596793_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio596793_track_files);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio596793_track_titles);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio596793_track_descriptions);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio596793_track_types);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596793_playlist.json");
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, and
		// onStop also hides it.
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter only once and afterwards just swaps its playlist. The scroll position
	 * comes from "listIndex", written by savePlaybackState. A pending auto-play, of a given track or
	 * of the first, only starts playback when the service is idle, or is paused on another list.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter gets the activity as item-click and context-menu listener and the row layout
		// of this list.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio596793);
			recyclerView.setAdapter(adapter);
		} else
		{
			// Only PlaylistAdapter instances are ever set on this view, so the cast holds.
			PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
			if (plAdapter != null)
			{
				plAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// A missing value gives 0, which scrolls to the top on first launch.
			int offset = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(offset);
			}
		}
		// Scroll restore happens even without a playlist or a service, but auto-play waits for
		// both.
		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isIdle() ||
				audioService.isPaused() && !samePlaylist)
			{
				playTrackAt(autoPlayTrack);
			}
			// autoPlayTrack is cleared even when the service was busy, so a service playing or
			// paused on the same list keeps its current track.
			autoPlayTrack = -1;
		} else if (autoPlayPending)
		{
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isIdle() ||
				audioService.isPaused() && !samePlaylist)
			{
				playTrackAt(0);
			}
		} else
		{
			// With nothing pending, autoPlayPending is left as it is.
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * A named file, not the activity's own preferences, holds the shuffle and repeat modes, so
	 * they are separate from the list position saved by savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lorrerel.joker.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString(
			"REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The fallbacks apply only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString(
			"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}

		}
		return shuffleMode;
	}

	/**
	 * Remembers the first visible position of the list
	 **/
	void savePlaybackState()
	{
		// Nothing is saved before the layout manager exists. The values go to this activity's own
		// preferences, apart from the mode file, and refreshList reads listIndex back to restore
		// the scroll.
		int pos = 0;
		if (layoutManager != null)
		{
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			// Playback state and current index are written only when a playlist exists.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same logical list as this activity, whatever its play state.
	 * Most UI updates and every AudioServiceReceiver broadcast are ignored when it is false.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M writing system settings needs no runtime grant, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no phone,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action as a spinner, or defers that through progressWhenReady until
	 * onCreateOptionsMenu creates the item.
	 */
	void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a later menu creation does not start the spinner.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the seek bar, time labels, title and buttons in line with the service. Without the
	 * controls nothing happens. When the service is not on this list everything is reset to the
	 * no-track state and the rows are redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		boolean isServicePlaying = audioService != null && isServicePlayingPlaylist();
		if (!isServicePlaying)
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			// refresh content of recycler view to start with nothing playing
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		// Without a track the bar is enabled at position 0 and the labels keep their text.
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when its view was dropped or it still shows no_track or
			// nothing, so a now-playing or error text is not overwritten.
			if (titleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitleText(audioService.getCurrentTitle());
			}
			int seekPos = audioService.getPosition();
			String currentText;
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				currentText = TimeFormatter.format(seekPos);
			} else
			{
				seekBar.setProgress(0);
				currentText = "0:00";
			}
			setCurrentTimeText(currentText);

			int dur = audioService.getDuration();
			// A duration of -1 shows 0:00 instead of being formatted.
			String totalTime = dur != -1 ? TimeFormatter.format(dur) : "0:00";
			setTotalTimeText(totalTime);
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else
		{
			seekBar.setProgress(0);
		}
		// The listener is set again on each call. A user drag seeks the service only while it
		// plays this list, but the time label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isServicePlayingPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// Buttons follow isPlaying here, after the seek bar set-up.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current list to the manager and starts the SAVE action for the playlist file; the
	 * PLAYLIST_SAVED broadcast that follows needs no handling.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.lorrerel.joker.Audio596793.PlaylistManager.action.SAVE", null, this,
			Audio596793_PlaylistManager.class);
		saveIntent.putExtra(
			"com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596793_playlist.json");
		Audio596793_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing before currentTimeView has been looked up, so a timer started earlier keeps
	 * running until then.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action code and its item id the track index, which
	 * onContextItemSelected decodes. The track info entry appears only when the item exists, and
	 * the ringtone entry also needs phone support.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio596793_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings screen result is handled here; its result code is ignored and
	 * canWrite decides.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set; the storage permission step follows before the
				// ringtone service starts.
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and plays the current index, or 0 without a list. Prev
	 * and next go through the service when it is on this list; otherwise they only move the local
	 * current index and redraw the rows, or show an error without a list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev)
		{
			if (isServicePlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next)
		{
			if (isServicePlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
			ShuffleMode current = getShuffleMode();
			if (current == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat)
		{

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action. Groups 1 to 4
	 * and 6 are the ones added in onCreateTrackContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases 11 to 19 handle cache and playback actions by group id in the same way, with the
		// item id as the track index.
		int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
		// Groups 1 to 3 need write-settings access first; without it the settings screen is
		// requested and the op resumes from onActivityResult.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, id);
				} else
				{
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, id);
				} else
				{
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, id);
				} else
				{
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		// Share sends the item's label as plain text; without a playlist or item a toast explains
		// why nothing was sent.
		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else
				{
					AudioItem shareItem = playlist.getItem(id);
					if (shareItem == null)
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					} else
					{
						String label = buildTrackLabel(shareItem);
						if (label.length() == 0)
						{
							String title = AppIdentity.getAppName(this, appNameResId);
							label = getString(R.string.listening_to, title);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, label);
					}
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		// Downloads a cacheable, non-live track and plays it when done. Live tracks are skipped
		// without a message.
		case 11:
			if (playlist == null)
			{
				break;
			}
			AudioItem trackItem = playlist.getItem(id);
			if (trackItem == null || !trackItem.isCacheable())
			{
				break;
			}
			if (!trackItem.source.isLive())
			{
				// Distinct request codes keep the play and load PendingIntents apart, so downloads
				// of different tracks do not replace each other's extras.
				int playRequestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = trackItem.title;
				Intent playIntent = new Intent("com.lorrerel.joker.audio.action.PLAY",
					null,
					this, AudioService.class);
				playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", id);
				playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID",
						currentPlaylist.ownerClass);
				}
				playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
					Audio596793_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.lorrerel.joker.extra.TITLE", title);
				}

				// The play intent also carries a PendingIntent for reloading this playlist file.
				Intent playlistManagerLoadIntent = Audio596793_PlaylistManager.createLoadIntent(this,
					"Audio596793_playlist.json");
				playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this,
					playRequestCode, playIntent, 0);
				// A bound cache service takes the download directly; otherwise a DOWNLOAD intent
				// with autoplay on starts the service.
				if (playPendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					break;
				} else if (audioCacheService != null)
				{
					audioCacheService.downloadFile(trackItem.uri, false, true,
						playPendingIntent);
				} else
				{
					Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT",
						playPendingIntent);
					startService(downloadIntent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Queues a download of a cacheable, non-live track without playing it.
		case 12:
			if (playlist == null)
			{
				break;
			}
			trackItem = playlist.getItem(id);
			if (trackItem == null || !trackItem.isCacheable())
			{
				break;
			}
			if (trackItem.source.isLive())
			{
				break;
			}
			if (audioCacheService != null)
			{
				audioCacheService.download(trackItem.uri);
			} else
			{
				Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
				downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		// Cancelling works only through the bound cache service.
		case 13:
			if (playlist == null)
			{
				break;
			}
			if (audioCacheService == null)
			{
				break;
			}
			trackItem = playlist.getItem(id);
			if (trackItem == null)
			{
				break;
			}
			audioCacheService.cancelDownload(trackItem.uri);
			break;
		// Deletes the cached file directly or through a DELETE intent when the cache service is
		// not bound.
		case 19:
			if (playlist == null)
			{
				break;
			}
			trackItem = playlist.getItem(id);
			if (trackItem == null)
			{
				break;
			}
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(trackItem.uri);
			} else
			{
				Intent deleteIntent = new Intent("com.lorrerel.joker.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", trackItem.uri);
				startService(deleteIntent);
			}
			break;
		// Both play the chosen track.
		case 14:
		case 15:
			playTrackAt(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the chosen row is the service's current track on this list;
		// other rows are ignored.
		case 16:
			if (playlist == null)
			{
				break;
			}
			if (audioService == null)
			{
				break;
			}
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(id);
			if (!isCurrentTrack)
			{
				break;
			}
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
				audioService.getClass());
			startService(pauseIntent);
			break;
		case 17:
			if (playlist == null)
			{
				break;
			}
			if (audioService == null)
			{
				break;
			}
			isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(id);
			if (!isCurrentTrack)
			{
				break;
			}
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
				audioService.getClass());
			startService(stopIntent);
			break;
		// Resets progress to 0. The current track also seeks to the start and is redrawn even
		// without the cache service; any other track needs the cache service to reset its stored
		// progress.
		case 18:
			if (playlist == null)
			{
				break;
			}
			if (audioService == null)
			{
				break;
			}
			isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(id);
			boolean updateList = false;
			if (isCurrentTrack)
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				audioService.seekTo(0);
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUrl(id), 0);
				}
				updateList = true;
			} else
			{
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUrl(id), 0);
					updateList = true;
				}
			}
			if (updateList)
			{
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			break;
		// Storing the item before showDialog lets onPrepareDialog start the lookup for it.
		case 6:
			if (playlist == null)
			{
				break;
			}
			AudioItem infoItem = playlist.getItem(id);
			if (infoItem == null)
			{
				break;
			}
			pendingTrackItem = infoItem;
			showDialog(DIALOG_ID_WORKING);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores saved state, reads the auto-play request and then
	 * gets the playlist, either from resources or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio596793_activity_title);
		// The control strip is inflated from a stub; keeping NO_ID as the inflated id leaves the
		// root's own id from its layout, which onToolbarSwatchReady looks up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View root = stub.inflate();
			if (root == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every control routes its clicks to onClick; buttons missing from the layout are skipped.
		if (playButton == null)
		{
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is not null-checked, unlike the controls, so the layout must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppIdentity.getLabelRes(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo is set when the info dialog was open or a lookup was pending. In
			// that case the playlist is loaded with a max age of 0 instead of the usual value.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The lookup item and the info texts come back from the state, so the dialogs can be
			// rebuilt after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// A pending auto-play of the first track is reset on each creation.
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file and a plain
		// list is built from the resources and shown at once. When the manager is busy, its
		// broadcast delivers the list and only the spinner is shown during expansion.
		if (!Audio596793_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio596793_track_types, R.array.Audio596793_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 3600 * 24 * 1000 is 86400000 ms, one day, the same age onRestart uses; 0 is
				// passed while the info dialog has to be restored.
				long maxAge = !(showingTrackInfo || restoringTrackInfo)
					? 3600 * 24 * 1000 : 0;
				loadPlaylistWithMaxAge(maxAge);
			} else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio596793/playlist_1037081_841869_596793";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio596793_track_files,
					R.array.Audio596793_track_titles, R.array.Audio596793_track_descriptions,
					R.array.Audio596793_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else
		{
			// A restored state already carries both flags, so they are only computed on a fresh
			// start.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio596793_track_types, R.array.Audio596793_track_files);
			}
			if (Audio596793_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		{
			// The rotation is recorded at creation.
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
			if (display != null)
			{
				lastRotation = display.getRotation();
			}
		}
		// -1 makes applyThemeColors read the toolbar theme; onToolbarSwatchReady may apply a
		// swatch color later.
		applyThemeColors(-1);
	}

	/**
	 * Both dialogs are created once and refilled by onPrepareDialog on each showDialog;
	 * removeDialog is used to drop the working dialog so the next showing prepares a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_ID_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
		}
		case DIALOG_ID_WORKING:
		{
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling tears down the lookup only when a task is running; otherwise the
					// dialog just closes.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_ID_WORKING);
					}
				}
			});

			return pd;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Refresh stays only while refreshNeeded is set, and a spinner requested earlier starts now
	 * that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshSpinner();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	}

	/**
	 * Cancels any pending lookup and drops the service reference; unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();

	}

	/**
	 * Items not marked handled, including the shuffle choices, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(
				this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh)
		{
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.share)
		{
			// Share prefers the service's current title, with the URI appended for web links. Next
			// comes the label of the local current item, and last the app name inside
			// listening_to.
			String label = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getCurrentTitle();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					label = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isWebLink())
					{
						if (label.length() > 0)
						{
							label += " ";
						}
						label += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				label = buildTrackLabel(currentItem);
			}
			if (label.length() == 0)
			{
				String title = AppIdentity.getAppName(this, appNameResId);
				label = getString(R.string.listening_to, title);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, label);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off)
		{
			// Repeat choices apply only when a playlist exists; otherwise the item falls through
			// to the superclass.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			} else
			{
				return false;
			}

		} else
		{
			return true;
		}
	}

	/**
	 * Saves the scroll position and current track whenever the activity leaves the front.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retaining = false;
	}

	/**
	 * Fills the info dialog from the stored texts, or for the working dialog starts the lookup
	 * that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO)
		{
			// Without the flag the dialog keeps its previous content.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null)
			{
				// An empty title shows the track_has_no_title text.
				String newTitleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title);
				title.setText(newTitleText);
			}
			// The artist, album, year, stream and description sections follow one rule: heading,
			// rule line and text are shown only for non-empty text.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			View artistText = trackInfoView.findViewById(R.id.artist_text);
			TextView artistTextView = (TextView)artistText;
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			} else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			View albumText = trackInfoView.findViewById(R.id.album_text);
			TextView albumTextView = (TextView)albumText;
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			} else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			View yearText = trackInfoView.findViewById(R.id.year_text);
			TextView yearTextView = (TextView)yearText;
			if (trackInfoYear == null || trackInfoYear.length() <= 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			} else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			View icyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
			View icyText = trackInfoView.findViewById(R.id.shoutcast_text);
			TextView icyTextView = (TextView)icyText;
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
			{
				if (icyHeading != null)
				{
					icyHeading.setVisibility(View.GONE);
				}
				if (icyLine != null)
				{
					icyLine.setVisibility(View.GONE);
				}
				if (icyTextView != null)
				{
					icyTextView.setVisibility(View.GONE);
				}
			} else
			{
				if (icyHeading != null)
				{
					icyHeading.setVisibility(View.VISIBLE);
				}
				if (icyLine != null)
				{
					icyLine.setVisibility(View.VISIBLE);
				}
				if (icyTextView != null)
				{
					icyTextView.setText(trackInfoShoutcast);
					icyTextView.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			View descriptionText = trackInfoView.findViewById(R.id.description_text);
			TextView descriptionTextView = (TextView)descriptionText;
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			} else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// post to restore the scroll position after the text has been
					// updated
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(new Runnable()
						{

							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_ID_WORKING)
		{
			// Live streams fetch the page at their URL, assets read metadata from an asset
			// descriptor, and other items go through the file loader. Each task is stored in
			// pendingTask so cancel and onDestroy can stop it.
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;
				if (item.source.isLive())
				{
					// A live stream whose URL equals lastBadHtml skips the network lookup and
					// shows the item without stream metadata.
					if (!isNewTrackUrl(item.uri))
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					} else
					{
						pendingTrackItem = item;
						Audio596793_TrackInfoResultListener streamListener =
							new Audio596793_TrackInfoResultListener(this, item);

						HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				} else
				{
					pendingTrackItem = item;
					Audio596793_TrackInfoReadyCallback listener =
						new Audio596793_TrackInfoReadyCallback(this, item);
					// openFd is called on the main thread, and only the descriptor is handed to
					// the task.
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						pendingTask = assetTask;
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset names are relative to the playlist folder when it is set. For
							// example, folder "music" and URL "a.mp3" open "music/a.mp3". An
							// IOException clears the pending state and shows the item's own info.
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex)
						{
							ex.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio596793_ShowTrackInfoRunnable(this, item));
							}
						}
					} else
					{
						FileTrackInfoLoader fileTask = new FileTrackInfoLoader(listener);
						pendingTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else
			{
				// Without an item the working dialog has nothing to look up, so
				// Audio596793_UnableToGetInfoRunnable is posted.
				if (handler != null)
				{
					handler.post(new Audio596793_UnableToGetInfoRunnable(this));
				}
			}

		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; OFF and unknown repeat modes check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int checkItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleSubMenu.findItem(checkItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				int checkItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case ONE_TRACK:
					checkItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkItem = repeatSubMenu.findItem(checkItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the op codes from setSoundWithPermission, and any other code goes
	 * to the superclass. A denial or an empty result does nothing. The pending op is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permissionTrackIndex still holds the track stored when the request began.
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Only expandable lists reload: an EXPANDED status runs the expansion again, and SAVED reloads
	 * the file with a one-day max age of 86400000 ms. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio596793_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup item, the info texts, the dialog and spinner flags, and the status text so
	 * onCreate can rebuild them.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view and written only while the dialog is
		// showing; otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or binding, and binds the cache service on each
	 * start; onStop undoes both.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.lorrerel.joker.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each cache connection starts a new sync task.
		bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this,
			AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered with the local broadcast manager only when absent, matching
		// their removal and nulling in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");

			filter.addAction("com.lorrerel.joker.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the no-track state until the connection callback refreshes again with the service.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio596793_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The audio connection is unbound only when binding was requested, so the flags guard
		// against unbinding twice.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int titleTextColor)
	{
		// A toolbar color of -1 means none, and the controls keep their background; the text color
		// is applied either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * Supplies the layout that the superclass sets.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ringtone results need no handling here
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Updates the controls from the audio service's local broadcasts while the service is on this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlayingPlaylist())
			{
				// Not for us
				return;
			}
			if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
				// A null state extra makes valueOf throw NullPointerException, and an unknown name
				// makes it throw IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Stopped resets bar and time, shows play and stops the blink.
				case Stopped:
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();
					// A real title is cleared to an empty line, while no_track is kept as it is.
					String trackText = statusText;
					if (trackText != null && !trackText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText("");
					}
					break;
				}
				// Paused shows play and starts the blink.
				case Paused:
				{
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				}
				// Preparing shows pause at once with the new title and a zero position.
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitleText(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// refreshPlaybackUi restarts the position poll and updates the bar's maximum and
				// the title.
				case Playing:
				{
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				default:
					break;
				}
				// Every state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while the seek bar is not cached.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track. A non-empty text that arrives while stopped is
				// blanked when a real title was showing, matching the Stopped handling.
				String trackText = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");
				if (trackText == null || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackText = "";
				}
				setTrackTitleText(trackText);
			} else if ("com.lorrerel.joker.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.lorrerel.joker.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a null message leaves it.
				String message = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}

		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded or expanded lists replace the playlist, a
	 * failed load falls back to expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// samePlaylist is computed against the old list before it is replaced, so a
				// service that was on the old list, or had none, is handed the new one below.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio596793_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					// The modes come from preferences, not from the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isServicePlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

					}
				}
			} else if ("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the list from the resources.
				expandPlaylist();
			} else if ("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio596793_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			} else if ("com.lorrerel.joker.Audio596793.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
					"com.lorrerel.joker.PlaylistManager.extra.STATUS");
				if (statusString == null)
				{
					return;

				}
				// An unknown status name makes valueOf throw IllegalArgumentException; only an
				// expansion error changes the UI.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
				case ERROR_LOADING:
				case ERROR_SAVING:
					break;
				case ERROR_EXPANDING:
					hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's current track off the
	 * main thread, then redraws the list when any entry changed. It reads the activity's fields
	 * directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio596793 activity;

		@Override
		protected final Boolean doInBackground(final Void... params)
		{
			boolean needsUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// keepCached decides whether downloaded files count as available; autoDownload
				// starts queued downloads.
				boolean keepCached = CacheSettings.isAutoCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// serviceItem is the service's current item only while the service plays this
					// list.
					AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}
						String uri = playlistItem.uri;
						boolean sameTrack = playlistItem.isSameTrackAs(serviceItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An available entry stays available only when cached files are kept and its
							// file exists, and is marked unavailable otherwise. A downloaded entry
							// becomes available in that same case and is reset to NONE otherwise.
							if (cacheItem.available)
							{
								if (!(keepCached && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setAvailable(uri, false);
									needsUpdate = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (keepCached && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setAvailable(uri, true);
								} else
								{
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								needsUpdate = true;
							}
							CacheState state = cacheItem.state;
							// With auto download on, a QUEUED cacheable non-live entry starts
							// downloading. A PLAYING or STREAMING entry that is not the service's
							// current track on this list is set to STOPPED.
							if (autoDownload && state == CacheState.QUEUED)
							{
								if (playlistItem.isCacheable() && !playlistItem.source.isLive())
								{
									activity.audioCacheService.download(playlistItem.uri);
								}
							} else if ((state == CacheState.PLAYING ||
								state == CacheState.STREAMING) &&
								(!samePlaylist || !sameTrack))
							{
								activity.audioCacheService.setStatus(uri,
									CacheState.STOPPED);
								needsUpdate = true;
							}
						}
						// The track the service is on takes its state from the service
						if (samePlaylist && sameTrack)
						{
							// Playing maps to STREAMING or PLAYING by isStreaming and paused maps
							// to PAUSED; any other service state leaves the entry as it is.
							CacheState status;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									status = CacheState.STREAMING;
								} else
								{
									status = CacheState.PLAYING;
								}
							} else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								status = CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri, status);
							needsUpdate = true;
						}
					}
				} else
				{
					// Without a bound audio service, only the file-existence rules for available and
					// downloaded entries are applied.
					int size = activity.playlist.size();
					// Entries left unchanged by the rules skip the needsUpdate step, so only
					// changes cause a redraw.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}
						String uri = playlistItem.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.available)
							{
								if (keepCached && activity.cacheFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setAvailable(uri, false);
							} else
							{
								if (cacheItem.state != CacheState.DOWNLOADED)
								{
									continue;
								}
								if (keepCached && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setAvailable(uri, true);
								} else
								{
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
							}
							needsUpdate = true;
						}
					}

				}
			}
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Boolean needsUpdate)
		{
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

}
