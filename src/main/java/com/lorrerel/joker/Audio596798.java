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

import com.lorrerel.joker.Playlist.RepeatMode;
import com.lorrerel.joker.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity.
 */
public class Audio596798
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Toolbar color.
	 */
	private int toolbarColor;
	private static boolean flag = true;
	/**
	 * For checking for an appropriate parent activity.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	/**
	 * The string resource of the app label, the fallback of the app name.
	 */
	int appNameResId = -1;
	/**
	 * The status text (the current track name, or an error message.)
	 */
	private String statusText;
	/**
	 * The pending action.
	 * <ul>
	 * <li>1 = Set ringtone.</li>
	 * <li>2 = Set notification sound.</li>
	 * <li>3 = Set alarm sound.</li>
	 * </ul>
	 */
	private int pendingRequestCode = -1;
	/**
	 * The pending track index.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * The player type (stream or download).
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The audio service.
	 */
	private AudioService audioService;
	/**
	 * The cache service.
	 */
	private AudioCacheService cacheService;
	/**
	 * The cache background task.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The track title text view.
	 */
	private TextView trackTitleView;
	/**
	 * The play button in the music bar.
	 */
	private ImageButton playButton;
	/**
	 * The pause button in the music bar.
	 */
	private ImageButton pauseButton;
	/**
	 * The seek bar.
	 */
	private SeekBar seekBar;
	/**
	 * The current time text view (on the seek bar).
	 */
	private TextView currentTimeView;
	/**
	 * The total time text view (on the seek bar).
	 */
	private TextView totalTimeView;
	/**
	 * The Toast showing messages.
	 */
	private Toast toast = null;
	/**
	 * The playlist in the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * The receiver for audio service broadcast events.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * The receiver for set ringtone intent service broadcast events.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The receiver for playlist manager broadcast events.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The color of highlights (active).
	 */
	private int activeColor = -536870913;
	/**
	 * The color of highlights (inactive).
	 */
	private int inactiveColor = -536870913;
	/**
	 * The audio service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * The audio cache service is bound.
	 */
	private boolean cacheBound;
	/**
	 * The audio service bind operation has been requested.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Flag indicating whether to show the "Set Ringtone" menu option.
	 */
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Flag indicating whether to show the "Set Notification Sound" menu option.
	 */
	private boolean notificationMenuEnabled = true;
	/**
	 * Flag indicating whether to show the "Set Alarm Sound" menu option.
	 */
	private boolean alarmMenuEnabled = true;
	/**
	 * Flag indicating whether to show the "Share Audio" menu option.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flag indicating whether to show the share action.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Flag indicating whether to start the refresh progress once the refresh action is ready.
	 */
	private boolean progressWhenReady;
	/**
	 * Flag indicating whether the refresh action needs to be shown.
	 */
	private boolean refreshNeeded;
	/**
	 * Flag indicating whether the playlist can be expanded.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * The track list.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The track list layout manager.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The display rotation.
	 */
	private int rotation = -1;
	/**
	 * The track number of the item to autoplay.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the current time is shown on the next blink.
	 */
	private boolean blinkVisible = false;
	/**
	 * The blinker.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is looked up lazily by setCurrentTime, so it can still be null when
			// the first blink fires.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The null checks on audioService below keep the controls idle if the reference is
			// gone.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			serviceBound = true;

			// Update the player controls.
			updatePlayerUi();

			// Blink the time if paused.
			if (audioService != null)
			{
				if (isPlayingPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives this activity's list, so
				// later play, prev and next commands have something to act on.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// The activity adopts the service's instance and points the adapter at it, so
					// both sides share one Playlist object and the rows follow the service's
					// current index.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}

				// An explicit track from the "AutoPlayTrack" extra wins over autoPlayPending. Both
				// are cleared here, so a later reconnect after onStart does not play the track
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Update display
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * The auto-play pending flag.
	 */
	private boolean autoPlayPending;
	/**
	 * The configuration retained flag.
	 */
	private boolean configRetained;

	/**
	 * The cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before this activity's own cache file is merged
			// into it.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio596798_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio596798.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * The track info view.
	 */
	private View trackInfoView;
	/**
	 * Time view refresh handler.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Runnable that updates the progress bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// -1 means no position, and SeekBar clamps it up to 0.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Keep iterating until all done
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	/**
	 * Track info scroll position.
	 */
	int trackInfoScrollY;
	/**
	 * Track title for track info dialog.
	 */
	String trackInfoTitle;
	/**
	 * Album for track info dialog.
	 */
	String trackInfoAlbum;
	/**
	 * Artist for track info dialog.
	 */
	String trackInfoArtist;
	/**
	 * Year for track info dialog.
	 */
	String trackInfoYear;
	/**
	 * ShoutCast info for track info dialog.
	 */
	String trackInfoShoutcast;
	/**
	 * Description for track info dialog.
	 */
	String trackInfoDescription;
	/**
	 * True if the track info dialog is being shown.
	 */
	boolean showingTrackInfo;
	/**
	 * The pending track item for the get track info dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The pending task for track metadata.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Cached HTML from BAD7.
	 */
	volatile String lastBadHtml;
	private CacheBinding trackInfoLoader;

	/**
	 * Returns a comma-separated list of all metadata (track title, artist, album, year)
	 * formatted nicely for a broadcast.
	 *
	 * @param item the track.
	 * @return the metadata string.
	 */
	private String buildListeningToText(AudioItem item)
	{
		// Example: title "Intro", album "Live", year "1999", no artist gives "Intro (Live, 1999)".
		// Web URLs get a space and the URL appended. With no title only the URL is used, and with
		// neither the format gets an empty string.
		String result = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && !(title.length() == 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;
						if (haveAlbum) title += ", " + album;
						if (haveYear) title += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear) title += ", " + year;
						}
						else if (haveYear) title += year;
					}

					title += ")";
				}

				if (item.isWebLink())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				result = title;
			}
			else
			{
				String url = item.uri;

				if (url != null && !(url.length() == 0))
				{
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets a ring tone, notification, or alarm sound. Requests permission if necessary.
	 *
	 * @param requestCode the action (1 = Set Ringtone, 2 = Set Notification Sound, 3 = Set Alarm Sound).
	 * @param index       the track index.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		// The pending action is stored before any permission check. The rationale dialog,
		// onRequestPermissionsResult and onActivityResult read it from these fields, not from the
		// arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Check if we have permission.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// No. See if we need to explain.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show confirm dialog before requesting permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// The pending request code (1 to 3) doubles as the permission
									// request code, so onRequestPermissionsResult can tell which
									// sound to set.
									case DialogInterface.BUTTON_POSITIVE:
										// Yes. Request the permission.
										ActivityCompat.requestPermissions(Audio596798.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Any button other than positive abandons the action. This is
									// the same as cancelling the dialog.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Yes. Do it.
			switch (requestCode)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending action.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request code 50 matches startActivityForResult in requestWriteSettings. With write-settings
	 * granted and both pending fields set, the action is retried through setSoundWithPermission,
	 * which may go on to ask for storage permission. A denial clears the pending action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// See if this is the Write Settings request.
		if (requestCode == 50)
		{
			// Yes. Do we have permission now?
			if (canWriteSettings())
			{
				// Yes. See if we have a pending action.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					// Yes. Do it now.
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// No. Clear any pending action.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the list's current index, or 0 without a playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it moves the track. Otherwise only the local
				// selection moves and the rows are redrawn, without starting playback.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// Shuffle button
			else if (id == R.id.indicator_shuffle)
			{
				// Get the current shuffle mode.
				ShuffleMode mode = getShuffleMode();
				// See if shuffle is turned off
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Yes. Turn it on. Show a message.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// No. Shuffle is on. Turn it off. Show a message.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			// Repeat button
			else if (id == R.id.indicator_repeat)
			{
				// Get the current repeat mode.
				RepeatMode mode = getRepeatMode();
				// See what it is
				switch (mode)
				{
					// Each press cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
					case OFF:
						// Set mode to ONE_TRACK and show a message
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Set mode to ALL_TRACKS and show a message
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Set mode to OFF and show a message
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		// onCreateTrackContextMenu stores the track position as the item id and uses the group id to
		// pick the action. -1 is not a track position and goes to the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
			boolean isCurrentTrack;
			int groupId = item.getGroupId();

			switch (groupId)
			{
				// onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6. The other groups reach
				// this switch only from menu items added elsewhere.
				case 1:
					if (ringtoneMenuEnabled)
					{
						// Before API 23 canWriteSettings is always true, so the system
						// write-settings screen is used only on newer devices. After it,
						// setSoundWithPermission may still ask for storage permission.
						if (canWriteSettings())
							setSoundWithPermission(1, trackIndex);
						else
							requestWriteSettings(1, trackIndex);
					}
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(2, trackIndex);
						else
							requestWriteSettings(2, trackIndex);
					}
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(3, trackIndex);
						else
							requestWriteSettings(3, trackIndex);
					}
					break;

				case 4:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								String text = buildListeningToText(selectedItem);

								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppIdentity.getAppName(this,
											appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;

				// Play track
				case 14:
				case 15:
					// Play the selected track.
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Download and play track
				case 11:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						// Download and play is offered only for cacheable items that are not live
						// streams. For any other item this case does nothing and shows no message.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
						{
							int requestCode = IdGenerator.next();

							// Create the pending AutoPlayTask artifacts for the audio cache service.
							Playlist currentList = playlist;
							String trackTitle = selectedItem.title;
							Intent playIntent = new Intent("com.lorrerel.joker.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

							if (currentList != null)
								playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_ID", currentList.ownerClass);

							playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_MANAGER_PREFIX",
									Audio596798_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								// Title.
								playIntent.putExtra("com.lorrerel.joker.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio596798_PlaylistManager.createLoadIntent(this,
									"Audio596798_playlist.json");
							// The cache service receives a second PendingIntent that loads the
							// saved playlist file. It uses a separate request code for the same
							// reason as the play intent below.
							playIntent.putExtra("com.lorrerel.joker.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent,
											0));

							// Each PendingIntent gets its own request code from IdGenerator.
							// PendingIntent.getService treats intents that differ only in extras
							// as the same and hands back the existing one. A shared code would
							// make concurrent downloads autoplay with the first download's track
							// index.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent,
									0);

							// Download to auto-playlist.
							if (pendingIntent != null)
							{
								if (cacheService != null)
									cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
								else
								{
									// Fallback when the cache service is not bound. The same
									// download with its autoplay PendingIntent is requested
									// through an intent instead of a direct call.
									Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Download track
				case 12:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
						{
							if (cacheService != null)
								cacheService.download(selectedItem.uri);
							else
							{
								// Ask the cache service to download it.
								Intent downloadIntent = new Intent("com.lorrerel.joker.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.lorrerel.joker.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancel download track
				case 13:
					// Cancelling needs a bound cache service; unlike download and delete there is
					// no intent fallback.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
					}
					break;

				// Delete download track
				case 19:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(selectedItem.uri);
							else
							{
								// Ask the cache service to delete it.
								Intent deleteIntent = new Intent("com.lorrerel.joker.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.lorrerel.joker.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Pause
				case 16:
					// Pause and stop act only when the service holds this same list and the chosen
					// track is the current one, so they cannot touch another list's playback.
					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack) isCurrentTrack = playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				// Stop
				case 17:
					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack) isCurrentTrack = playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Rewind
				case 18:
					// Rewind seeks the player only when the service holds this list and the track
					// is the current one. Otherwise it resets just the saved cache position. The list is
					// redrawn only if either happened.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentTrack) isCurrentTrack = playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Track info
				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							selectedItem.source.isLive();

							pendingTrackItem = selectedItem;
							// Showing dialog 3 triggers onPrepareDialog, which starts the metadata
							// fetch for pendingTrackItem.
							showDialog(3);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596798_activity_title);

		// Show controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			// If inflation yields no view the stub is hidden, and the control lookups below find
			// nothing.
			if (view == null) stub.setVisibility(View.GONE);
		}

		// Register buttons.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not yet set"; the app's default color is used.
		if (appNameResId == -1) appNameResId = AppIdentity.getLabelRes(this);

		// True if the track info dialog was shown or its info was being fetched.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An item saved mid-fetch counts as pending even if the dialog was not yet showing.
			if (pendingTrackItem != null) trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once; updatePlayerUi keeps it unless it is the no-track
			// text.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		// Figure out what track the user wants, if any.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Get the playlist.
		if (!Audio596798_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596798_track_types,
					R.array.Audio596798_track_files);
			if (playlistExpandable)
			{
				// Show the refresh action.
				refreshNeeded = true;

				// Load the playlist.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Not expandable: read it from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id string must stay identical to the one in expandPlaylist. Both build the
				// playlist this activity's list is compared against.
				expander.id = "Audio596798/playlist_1037081_841869_596798";
				expander = expander.withResources(this, R.array.Audio596798_track_files,
						R.array.Audio596798_track_titles, R.array.Audio596798_track_descriptions,
						R.array.Audio596798_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// It is loading or expanding.
			if (savedInstanceState == null)
			{
				// Fresh start - we need to see if the playlist is expandable.
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio596798_track_types,
								R.array.Audio596798_track_files);
				// Only set on a fresh start. After a restore, refreshNeeded and playlistExpandable
				// already come from the saved state.
				refreshNeeded = playlistExpandable;
			}

			if (Audio596798_PlaylistManager.isExpanding(this))
			{
				// It is expanding.
				expandRefreshAction();
			}
		}

		// Volume control is mapped to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// Readjust the colors.
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info dialogs.
	 *
	 * @param dialogId a numeric code describing which dialog to create.
	 * @return the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;

		switch (dialogId)
		{
			// Track info
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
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
				break;
			}

			// Getting track info (fetch metadata)
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							// Cancelling the spinner stops the fetch and discards the dialog, so
							// the next showDialog(3) builds a new one.
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			// Other dialogs
			default:
			{
				dialog = super.onCreateDialog(dialogId);
			}
		}

		return dialog;
	}

	/**
	 * Inflates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Configure the share action.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Start the progress if it was requested before the action was ready.
			if (progressWhenReady) expandRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancel track task.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		// Clear pending track.
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handle menu option selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Stop
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;

			// Shuffle select
			case R.id.shuffle_mode_on:
			{
				// The shuffle options leave handled false, so the superclass also sees the
				// selection.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			// Repeat select
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			// Share
			case R.id.share:
			{
				String text = "";

				// The service's now-playing text comes first, skipping the no-track placeholder.
				// Web URLs are appended. Otherwise the text is built from the list's current item,
				// and as a last resort from the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningToText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppIdentity.getAppName(this,
							appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
			}
			break;

			// Current Track
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			// Refresh playlist
			case R.id.refresh:
				// The scroll position and player state are saved before the list is replaced by
				// the expansion.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		// onRetainCustomNonConfigurationInstance sets the flag to true, and every pause resets it.
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					text.setText(title);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// See if the track has an artist.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No. Don't show the heading, divider, and text view.
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				// See if the track has an album.
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No. Hide the heading, divider, and text view.
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				// See if the track has a year.
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No. Hide the heading, divider, and text view.
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// ShoutCast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// See if the track has ShoutCast info.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No. Hide the heading, divider, and text view.
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				// See if the track has a description.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						// Restore the scroll position.
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog has been laid out. Before
							// layout the content has no height and scrollTo would stop at 0.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					// No. Hide the heading, divider, and text view.
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3)
		{
			// Get the pending item.
			final AudioItem item = pendingTrackItem;

			// Verify that the audio item is OK.
			if (item != null)
			{
				// For a live stream the HTML is fetched only when the URL differs from lastBadHtml.
				// Otherwise the dialog shows with the empty ShoutcastInfo and no network call.
				if (item.source.isLive())
				{
					// It's a stream. See if the HTML has changed.
					if (isNewHtml(item.uri))
					{
						// Yes. Get the track info now.
						pendingTrackItem = item;
						// Get the metadata in the background.
						HtmlFetchTask fetchTask = new HtmlFetchTask(
								new TrackInfoResultListener(this, item));
						pendingTrackTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
					else
					{
						// No.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Not a stream.
					pendingTrackItem = item;
					TrackInfoDialogCallback listener = new TrackInfoDialogCallback(this, item);
					// Is it an asset?
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						pendingTrackTask = assetTask;
						try
						{
							String trackName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder, for example
							// folder "music" and url "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) trackName = folder + "/" + trackName;
							// AssetManager.openFd works only on assets stored uncompressed. Others
							// throw an IOException, which still shows the dialog without metadata.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// No. Get the track info in the background.
						FileTrackInfoLoader fileTask = new FileTrackInfoLoader(listener);
						pendingTrackTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No.
				if (uiHandler != null)
				{
					// Deferred so the spinner is removed after showDialog(3) has finished
					// preparing it.
					uiHandler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the shuffle mode checkbox.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
                item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
            }
        }

		// Set the repeat mode radio button.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
                item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Set ringtone.
			case 1:
				// These codes come from setSoundWithPermission. The sound is set from
				// pendingTrackIndex, because the request itself carries no track index.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			// Set notification sound.
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			// Set alarm sound.
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending action.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Does the playlist need to be expanded?
		if (playlistExpandable)
		{
			// The list is refreshed again on return only when the manager reports it was expanded,
			// or reloaded from the saved file when the status is SAVED.
			AdManager.refresh();

			// See if the playlist was expanded or saved.
			PlaylistStatus status = Audio596798_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is not written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the current scroll position of the scroll view.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the background audio service.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.lorrerel.joker.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.lorrerel.joker.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcasts.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter;

			// Broadcast messages from the background audio service.
			intentFilter = new IntentFilter("com.lorrerel.joker.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorrerel.joker.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorrerel.joker.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorrerel.joker.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;

			// Broadcast messages from the set ringtone intent service.
			intentFilter = new IntentFilter("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorrerel.joker.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;

			// Broadcast messages from the playlist manager.
			intentFilter = new IntentFilter("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Update the state of the seekbar and time views and stuff.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Ask the playlist manager to save the main playlist, if necessary.
		if (playlistExpandable && !Audio596798_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the background audio service.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		// Unregister from broadcasts.
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear cached views.
		trackTitleView = null;
		seekBar = null;

		// Restore the refresh action.
		collapseRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		// -1 means no swatch color; the control bar then keeps its background.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);

		// Log play event.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with a phone radio. setRingtone checks
            // the same thing again.
            if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below API 23 apps need no runtime grant to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	private boolean hasTelephony()
	{
		boolean result;

		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no
		// phone radio.
		result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	/**
	 * Expands the refresh action into a throbber.
	 */
	void expandRefreshAction()
	{
		// Before the options menu exists, the request is only remembered; onCreateOptionsMenu
		// carries it out.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the progress action back to a refresh action.
	 */
	private void collapseRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = false;
	}

	/**
	 * Configures the UI based on audio service state.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When the service is missing or playing another list, every control is reset to the
			// idle state and the rows are redrawn.
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update track list icons.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Set seek bar duration.
					seekBar.setMax(audioService.getDuration());
					// See if there's an existing track title (e.g., after a configuration change).
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// No. Set track title, etc.
						setTrackTitle(audioService.getCurrentTitle());
					}

					// Set current time.
					String formatted;
					// getPosition returns -1 when there is no position; that case is shown as
					// 0:00.
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						formatted = TimeFormatter.format(time);
					}
					else
					{
						seekBar.setProgress(0);
						formatted = "0:00";
					}
					setCurrentTime(formatted);
					// Set total time.
					time = audioService.getDuration();
					formatted = time != -1 ? TimeFormatter.format(time) : "0:00";
					setTotalTime(formatted);

					// Schedule seek bar update.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set up track seeking.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops blinking the current time and shows it.
	 */
	void stopBlinking()
	{
		// Shows the time once the blinking stops, so it is never left hidden by the last blink.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if the playlist is playing.
	 *
	 * @return the result.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result = false;

		// "Playing" means the service holds this same list, whatever its playback state.
		result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	/**
	 * Returns true if the cached file with the given name exists.
	 *
	 * @param filename the cached file name.
	 * @return the result.
	 */
	private boolean cachedFileExists(String filename)
	{
		// False for a null or empty name, or when the cache service is not bound.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Returns the shuffle mode.
	 *
	 * @return the shuffle mode.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// The preference overrides the playlist and service modes. The stored string must be a
			// ShuffleMode constant name, because valueOf throws for anything else.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Reached only when no preferences object is available, since the preference lookup always
		// supplies a default name.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Returns the repeat mode.
	 *
	 * @return the repeat mode.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// The stored string must be a RepeatMode constant name; valueOf throws for anything
			// else.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	//
	// Shared preferences.
	//

	/**
	 * Returns the shared preferences.
	 *
	 * @return the shared preferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lorrerel.joker.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the playlist shuffle mode.
	 *
	 * @param mode    the shuffle mode
	 * @param message the message to show after setting the mode.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		// Maybe update the current playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// Get the audio service's playlist if one exists.
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();

		// Maybe update the service's list.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			boolean doShuffle = true;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its tracks differ from the local
				// list, which has just been shuffled above. Turning shuffle off only changes the
				// mode; the order is not restored here.
				if (playlist != null)
					doShuffle = !servicePlaylist.hasSameTracks(playlist);
				if (doShuffle) servicePlaylist.shuffle();
			}
		}

		// Update the shuffle indicator.
		updateShuffleIndicator(mode);

		// Save the shuffle mode preference.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// commit() writes synchronously, so getShuffleMode sees the new value straight
				// after.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show status message.
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode    the repeat mode
	 * @param message the message to show after configuring the mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Update the audio service's playlist.
		if (audioService != null) audioService.setRepeatMode(mode);

		// Update the playlist.
		if (playlist != null) playlist.repeatMode = mode;

		// Update the repeat indicator.
		updateRepeatIndicator(mode);

		// Save the repeat mode preference.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message.
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Resets the shuffle indicator.
	 *
	 * @param mode the shuffle mode.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		// Update button
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle keeps whatever drawable is set and changes only the tint.
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Resets the repeat indicator.
	 *
	 * @param mode the repeat mode
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		// Update button
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shows a message with a cancel option.
	 *
	 * @param message         the message to show.
	 * @param confirmListener the listener to receive the OK callback.
	 * @param cancelListener  the listener to receive the cancel callback.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows a message on a toast.
	 *
	 * @param message the message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so rapid messages replace each other instead of queuing.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies theme colors to relevant views.
	 *
	 * @param iconColor the color of controls in the seek bar, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int iconColor)
	{
		// -1 means take the color from the toolbar theme. With no toolbar theme, activeColor keeps
		// its previous value.
		if (iconColor == -1)
		{
			int toolbarStyleId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarStyleId));
				activeColor = iconColor;
			}
		}
		else
			activeColor = iconColor;
		inactiveColor = activeColor;
		int toolbarStyleId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarStyleId), activeColor);
		}

		// Set seekbar colors.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) time.setTextColor(activeColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start out tinted as inactive. updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		time = (TextView)findViewById(R.id.time_total);
		if (time != null) time.setTextColor(activeColor);
	}

	/**
	 * Shows the playlist in the track list and plays the auto-play track, if one is pending.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// Set up the playlist adapter.
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once and afterwards only receives the new playlist, so the
			// RecyclerView keeps its adapter across reloads.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio596798);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Read playlist configuration.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Scroll position saved by savePlaybackState. This is the activity's own preferences,
			// separate from the file used by getPrefs.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Maybe play a track.
		if (playlist != null && audioService != null)
		{
			// Check whether we want to play a track.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canPlay = false;
				// Auto-play starts only when the service is idle, or paused on a different list.
				// The requested track is dropped either way.
				if (audioService.isIdle()) canPlay = true;
				else if (audioService.isPaused() && !sameList) canPlay = true;
				if (canPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canPlay = false;
					if (audioService.isIdle()) canPlay = true;
					else if (audioService.isPaused() && !sameList) canPlay = true;
					if (canPlay) playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saves the list and player configuration.
	 */
	void savePlaybackState()
	{
		// Get the current scroll position.
		int listIndex = 0;
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			if (listIndex == -1) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	 * Sets the total time text view content.
	 *
	 * @param time the formatted time.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Plays the track at the given index.
	 *
	 * @param trackIndex the track index.
	 */
	private void playTrack(int trackIndex)
	{
		// The index is set before validation. A position the adapter rejects ends the call without
		// contacting the service.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// Make sure the track index is valid.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null) return;

		// Check the audio service.
		if (audioService != null)
		{
			// Store the current playlist and index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lorrerel.joker.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clear the track title view.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Sets the current time text view content.
	 *
	 * @param time the formatted time.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/**
	 * Returns the event name.
	 *
	 * @return the event name.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio596798_activity_title);
	}

	/**
	 * Sets the ring tone.
	 *
	 * @param selectedIndex the track index.
	 * @param ringtoneType  the ringtone type.
	 */
	private void setRingtone(int selectedIndex, int ringtoneType)
	{
		// Check the state of the external storage.
		String state = Environment.getExternalStorageState();
		// Storage must be mounted. Live streams cannot be used, and a ringtone also needs
		// telephony. The work itself is done by SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// External storage is available and writable.
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(selectedIndex))
					item = playlist.getItem(selectedIndex);

				// See if we were able to get the audioitem.
				if (item != null)
				{
					// See if it's a stream.
					boolean isLiveStream = item.source.isLive();
					if (isLiveStream)
					{
						// It's a stream. Ringtones can't use a stream - bail.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorrerel.joker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorrerel.joker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// No external storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the name of the ringtone type.
	 *
	 * @return the ringtone type name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result = null;

		int resId;
		switch (ringtoneType)
		{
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
				// Only the three RingtoneManager types used by this activity have names; any other
				// type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		result = getString(resId);

		return result;
	}

	private void setTrackTitle(String preformatted)
	{
		// Stored even when the view is missing, so the title survives rotation through
		// onSaveInstanceState.
		statusText = preformatted;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(preformatted);
	}

	/**
	 * Starts expanding the playlist.
	 */
	private void expandPlaylist()
	{
		// Tell the playlist manager to refresh the playlist from the XML document.
		Intent intent = new Intent("com.lorrerel.joker.Audio596798.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio596798_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio596798/playlist_1037081_841869_596798";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The manager reads its working list from setCurrentPlaylist, so it is set before the
		// service starts. The expanded result is saved because SAVE_AFTER_EXPANDING is true.
		Audio596798_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596798_track_files);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596798_track_titles);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio596798_track_descriptions);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596798_track_types);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596798_playlist.json");
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	private void loadPlaylist(long maxAgeMs)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
		// starts an expansion.
		Intent intent = new Intent("com.lorrerel.joker.Audio596798.PlaylistManager.action.LOAD", null, this,
				Audio596798_PlaylistManager.class);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596798_playlist.json");
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Saves the playlist to internal storage.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorrerel.joker.Audio596798.PlaylistManager.action.SAVE", null, this,
				Audio596798_PlaylistManager.class);
		intent.putExtra("com.lorrerel.joker.PlaylistManager.extra.FILENAME", "Audio596798_playlist.json");
		// Set before starting the service, which saves whatever the manager currently holds.
		Audio596798_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the current track and
	 * state from the service's own list when it holds the same tracks.
	 *
	 * @param newPlaylist the loaded playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();

				// When the service is already on the list this activity shows, the new list keeps
				// its own current index and only takes over the playback state. Otherwise the new
				// list is adopted only if the service holds the same playlist. On a mismatch the
				// method returns early and leaves the service's list untouched.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist)) return;

					// The service list's own index is trusted only while it still points at the
					// item the service is playing. Otherwise the playing item is searched for in
					// the new list, first as an item and then by its URL. If none is found the
					// index ends as -1, which isValidIndex rejects, so the new list keeps its
					// index.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(serviceList
							.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(current.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set the playlist in the audio service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the user for permission to set the ringtone, notification, and/or alarm sound.
	 *
	 * @param requestCode the action (1 = Set Ringtone, 2 = Set Notification Sound, 3 = Set Alarm Sound).
	 * @param index       the track index.
	 */
	private void requestWriteSettings(int requestCode, int index)
	{
		// Stored first, because the result arrives later in onActivityResult with request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Show confirm dialog before requesting permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes. Request the permission. The result is handled in onActivityResult().
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorrerel.joker"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Audio service receiver handles messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's list. The service
			// may be playing another activity's playlist.
			boolean isThisList = isPlayingPlaylist();

			// No need to update if it's not this list.
			if (!isThisList) return;

			if ("com.lorrerel.joker.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state.
				String stateString = intent.getStringExtra("com.lorrerel.joker.extra.STATE");
				intent.getIntExtra("com.lorrerel.joker.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name. valueOf throws for null
				// or any other string.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						// Set the time to 00:00.
						if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				// Runs for every state change so the row icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			// Just a time update.
			else if ("com.lorrerel.joker.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is null between onStop and the next updatePlayerUi, so position updates
				// in that window are dropped.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.lorrerel.joker.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					String formatted = TimeFormatter.format(seekPosition);
					setCurrentTime(formatted);
				}
			}
			// Now playing text.
			else if ("com.lorrerel.joker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.lorrerel.joker.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					// See if the audio player has been stopped and it's showing another message.
					if (audioService != null)
					{
						AudioService.PlaybackState state = audioService
								.getPlaybackState();
						// A stopped player keeps the message it is showing, such as an error,
						// rather than the new now-playing text.
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			// Current track changed.
			else if ("com.lorrerel.joker.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// Audio service error.
			else if ("com.lorrerel.joker.broadcast.ERROR".equals(action))
			{
				String statusMsg = intent.getStringExtra("com.lorrerel.joker.extra.ERROR_MESSAGE");

				if (statusMsg != null) setTrackTitle(statusMsg);
			}
		}
	}

	/**
	 * Audio cache service receiver handles messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Set ringtone intent service receiver handles messages from the set ringtone intent service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorrerel.joker.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lorrerel.joker.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Playlist manager receiver handles messages from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            PlaylistStatus status;
			String action = intent.getAction();

			// Computed before the playlist field is replaced below, so it records whether the
			// service held the list that was shown until now. It stays true when the service has
			// no playlist at all, and false when there is no service.
			boolean changePlaylist = audioService != null;
			if (changePlaylist && audioService.getPlaylist() != null)
			{
				changePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
			}

			if ("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Get the playlist.
				ShuffleMode shuffleMode;
                RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist listFromFile = Audio596798_PlaylistManager.getCurrentPlaylist();

				if (listFromFile != null)
				{
					// Shuffle and repeat modes from preferences override whatever the loaded file
					// stored.
					playlist = listFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged list is written back so the saved file carries the current modes.
					savePlaylist();

					// If detected, set the current track and playlist position.
					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// Blink the time if paused.
					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist has not been saved - launch PlaylistManager to expand the playlist.
				expandPlaylist();
			}
			else if ("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Get the playlist.
				ShuffleMode shuffleMode;
                RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist listFromFile = Audio596798_PlaylistManager.getCurrentPlaylist();

				if (listFromFile != null)
				{
					playlist = listFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If detected, set the current track and playlist position.
					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The playlist has been refreshed from the XML document.
				collapseRefreshAction();
			}
			else if ("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lorrerel.joker.Audio596798.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Treated as a loading error when the broadcast carries no status. Only an
				// expansion error stops the throbber, because only expansion starts it.
				status = PlaylistStatus.ERROR_LOADING;

				String statusString = intent.getStringExtra("com.lorrerel.joker.PlaylistManager.extra.STATUS");
				if (statusString != null) status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
				}
			}
		}
	}

	/**
	 * Updates the play and pause buttons in the music controls.
	 *
	 * @param playing true if the audio service is playing and has this song.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Forced to false when the service holds another list, so the bar never shows pause for
		// someone else's playback. Exactly one of play and pause is visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Displays the specified track info dialog.
	 *
	 * @param audioItem the track's AudioItem.
	 * @param trackData the scraped metadata from a BAD7 stream, or null if the file is not a stream.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackData)
	{
		// Clear pending flag.
		pendingTrackTask = null;
		// Cleared first so onSaveInstanceState stops saving the item as still being fetched, and
		// the cancel listener no longer finds a task.
		pendingTrackItem = null;

		// Show the track details on the UI thread.
		if (uiHandler != null)
		{
			// Callers may be background task listeners, so all dialog work is posted to the UI
			// thread.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the "Getting info" spinner.
					removeDialog(3);

					// See if we have metadata.
					String title;
					String shoutcast;
					// ShoutcastInfo.empty() is compared by identity as the "no metadata" marker, as is
					// null.
					if (trackData != null && trackData != ShoutcastInfo.empty())
					{
						// Yes. Build up the track info text.
						String lineSeparator = System.getProperty("line.separator");
						title = trackData.getServerName();
						if (title.length() > 0)
						{
							// With a server name the title becomes the track title, a blank line,
							// then the server name, for example "Intro", "", "Radio X". An empty
							// server name leaves just the track title.
							title = audioItem.title + lineSeparator + lineSeparator + title;
						}
						else
							title = audioItem.title;
						shoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += lineSeparator
								+ getString(R.string.metadata_current_listeners,
								trackData.currentListeners, trackData.uniqueListeners);
						shoutcast +=
								lineSeparator
										+ getString(R.string.metadata_peak_listeners, trackData.peakListeners);
						shoutcast +=
								lineSeparator + getString(R.string.metadata_max_listeners, trackData.maxListeners);
						shoutcast +=
								lineSeparator + getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					else
					{
						// No. Set the track title, however.
						title = audioItem.title;
						shoutcast = "";
					}

					// Set dialog strings.
					trackInfoTitle = title;
					// Album, artist and year are always blank here, so onPrepareDialog hides those
					// three rows.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Returns true if the stream URL differs from the last one.
	 *
	 * @param streamUrl the stream URL.
	 * @return the result.
	 */
	private boolean isNewHtml(String streamUrl)
	{
		// A null URL never counts as new. Any URL other than the one in lastBadHtml does.
		boolean result = streamUrl != null && !streamUrl.equals(lastBadHtml);
		return result;
	}

	/**
	 * Syncs the cache states of the playlist items with the cache and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * This activity.
		 */
		Audio596798 activity;

		/**
		 * Runs off the UI thread and reads the activity's fields directly, so activity must be
		 * assigned before execute(). Returns true when any cache entry changed. An available entry
		 * stays available only while the cache is kept and its file exists. A downloaded entry
		 * becomes available again, or NONE so it can be downloaded anew. Queued entries start
		 * downloading when auto-download is on.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCache = CacheSettings.isAutoCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// See what track from what playlist is playing.
					boolean isAudioPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service is on another list, comparison uses AudioItem.empty(), so
					// no item counts as the playing track.
					AudioItem playingAudioItem = isAudioPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Has the task been cancelled?
						if (isCancelled()) break;

						// No. Get the playlist item.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							// Get the URL of the playlist item and see if it is the currently playing track.
							String url = item.uri;
							boolean sameTrack = item.isSameTrackAs(playingAudioItem);

							// See if there is a cache item.
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available)
								{
									// Mark it unavailable unless the cache is kept and the file is present.
									if (!(keepCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setAvailable(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCache && activity.cachedFileExists(cacheItem.fileName))
									{
										// Change the status to "available".
										activity.cacheService.setAvailable(url, true);
									}
									else
									{
										// Switch the status to NONE so that it can be downloaded.
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Download tracks waiting for automatic download.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// See if the item can be cached.
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isAudioPlaylist || !sameTrack))
								{
									// The player is not playing it. Switch the status back to "stopped".
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// See if the audio is playing the current track.
							if (isAudioPlaylist && sameTrack)
							{
								boolean isPlaying = activity.audioService.isPlaying();
								if (isPlaying)
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Has the task been cancelled?
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.available)
								{
									if (!(keepCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setAvailable(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCache && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setAvailable(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean. The list is redrawn only when something
			// changed and the task was not cancelled.
			if (!isCancelled() && ((Boolean)result).booleanValue()
					&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Closes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album,
	 * year and shoutcast are always blank.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		ShowTrackInfoRunnable(Audio596798 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.stopBlinking();
			owner.expandRefreshAction();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.savePlaybackState();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio596798 owner;
		final AudioItem item;
	}

	static final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
		TrackInfoResultListener(final Audio596798 owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onError(String html, int errorCode)
		{
			switch (errorCode)
			{
			// Only error codes -3 and -1 keep the returned html on the owner; other codes are ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			}
		}

		@Override
		public final void onResult(final ShoutcastInfo trackData)
		{
			owner.showTrackInfo(item, trackData);
		}

		final Audio596798 owner;
		final AudioItem item;
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast instead.
	 */
	static final class UnableToGetInfoRunnable implements Runnable {
		UnableToGetInfoRunnable(Audio596798 owner)
		{
			this.owner = owner;
		}
		
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio596798 owner;
	}
}
