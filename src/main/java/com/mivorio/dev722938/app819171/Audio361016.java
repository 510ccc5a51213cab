/*
 * Runs a screen that lists the tracks of one playlist, drives playback through a bound
 * AudioService and tracks download state through a bound AudioCacheService. The playlist comes
 * either straight from resource arrays or, when expandable, from Audio361016_PlaylistManager. That
 * manager loads, expands and saves the list and reports back by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters. Playback updates arrive through AudioServiceReceiver and drive the seek
 * bar, time labels and title. Shuffle and repeat choices are kept in shared preferences and copied
 * onto both the local playlist and the service's playlist.
 */
package com.mivorio.dev722938.app819171;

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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Screen class whose onClick serves the transport and mode buttons, while onTrackSelected and
 * onCreateItemContextMenu answer the list adapter for taps and long-press menus on rows.
 */
public class Audio361016 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
	/**
	 * Listens for the two result actions of SetRingtoneService; it is registered in onStart and
	 * unregistered in onStop, and neither action changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. The loaded and expanded actions replace the local playlist
	 * with the manager's static current playlist, keep the repeat and shuffle modes the screen
	 * already had, and push the new list to the service. A failed load starts expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True when the service is bound and either has no playlist or holds one with the
				// same files as the old local playlist; with no service bound it is false. It must
				// be computed before playlist is replaced, because it compares against the list
				// being dropped.
				boolean sameAsService = !(audioService == null ||
						(audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap so that the loaded list's stored modes get
				// overwritten. getRepeatMode and getShuffleMode take the saved preference first,
				// so the preference wins whenever preferences are available.
				Playlist.RepeatMode oldMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist newPlaylist = Audio361016_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;
					syncServicePlaylist(playlist);
					// The adapter gets the new playlist and the list scrolls back to the saved
					// position; refreshList may also start a pending auto-play here.
					refreshList();
					updateModeIcons();
					// Re-save because above items changed data we care about
					savePlaylist();

					// Do this after refreshing the list as we want above changes to override selected
					if (sameAsService) {
						// This runs even when syncServicePlaylist kept the service's own list
						// because its files no longer match the new list, so a service that was
						// following the old list now follows the new one.
						audioService.setPlaylist(playlist);
						// Force reload on next play!
						audioService.loadState = 0;
					}
					// The controls are redrawn from the service, and a paused position starts
					// blinking because this is a fresh view of a paused track.
					refreshPlaybackUi();
					// Start blinking time if paused
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// First expansion attempt
				expandPlaylist();
			} else if ("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same test as in the loaded branch, taken against the playlist about to be
				// replaced. Unlike that branch, no savePlaylist call or playback redraw follows
				// the swap; the EXPAND request already carried SAVE_AFTER_EXPANDING.
				boolean sameAsService = !(audioService == null ||
						(audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist newPlaylist = Audio361016_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// Do this after refreshing the list as we want above changes to override selected
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						// Force reload on next play!
						audioService.loadState = 0;
					}
				}
				// The spinner started by expandPlaylist is hidden even when the manager has no
				// current playlist, so an EXPANDED broadcast never leaves it spinning.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra carries a PlaylistStatus constant name, and valueOf throws
				// IllegalArgumentException for any other non-null string. Only ERROR_EXPANDING has
				// an effect, stopping the refresh spinner.
				String error = intent.getStringExtra(
						"com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
	 * Applies AudioService broadcasts to the player controls. It is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive while the service plays another playlist, or with no service
			// bound or no local playlist, leave this screen's controls untouched.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, since Enum.valueOf throws on
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// A new track is loading, so its now-playing text is shown, the pause button
					// appears, any paused blinking stops and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Update play/pause
						updatePlayPauseButtons(true);
						hideBlinkingTime();
						// Reset progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Set up progress bar
						refreshPlaybackUi();
						// Update play/pause
						updatePlayPauseButtons(true);
						hideBlinkingTime();
						break;

					// Paused keeps the position where it is and blinks the current time; the
					// Preparing, Playing and Stopped cases each stop the blinking.
					case Paused:
						// Update play/pause
						updatePlayPauseButtons(false);
						// Start blinking time
						startBlinking();
						break;

					// On Stopped the position goes back to zero. The title is blanked unless it is
					// null or already the no-track message, in which case it is left as it is.
					case Stopped:
						// Reset progress
						resetProgress();
						// Update play/pause
						updatePlayPauseButtons(false);
						hideBlinkingTime();
						// No data, show no track
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Update track list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Row appearance depends on the service state, so every state change redraws all
				// rows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is fed to the bar and, formatted by
					// TimeFormatter, to the current-time label.
					int seekPos = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track message. While the service is
				// stopped, a non-empty text is shown as sent only when the title is null or shows
				// the no-track message; otherwise the title is blanked.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Don't allow streaming metadata overwrite of no track message
					if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
					} else {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
				if (message != null) {
					// Errors reuse the title line; a broadcast without a message leaves the title
					// unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache entry of each playlist item in line with the files on
	 * disk and with what the service is playing. The activity field must be set before execute, as
	 * cacheConnection does. doInBackground reads the activity's fields on the worker thread and
	 * returns whether any entry changed; onPostExecute then redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio361016 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is touched and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean enabled = NetworkUtils.isCachingEnabled();
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on a different playlist, AudioItem.empty() is used as
					// the current item, and onPlaylist is false, so the current-item block below
					// never runs.
					AudioItem current = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on every step, so cancelling from onStop ends
					// the pass early; each item's uri is its cache key.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean same = item.isSameAs(current);
							if (activity.audioCacheService.contains(key)) {
								CacheItem cached = activity.audioCacheService.getItem(key);
								// Kept entries lose their downloaded mark when caching is off or
								// their file is gone. Other entries marked DOWNLOADED are marked
								// downloaded again if the file is present and caching is on, and
								// reset to NONE otherwise; both outcomes count as a change.
								if (cached.keep) {
									if (!(enabled && activity.cachedFileExists(cached.fileName))) {
										activity.audioCacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.cachedFileExists(cached.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setState(key,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cached.state;
								// The state is read from the CacheItem fetched above. A QUEUED
								// item starts downloading when auto-download is on, unless it is
								// not downloadable or is a live stream. A PLAYING or STREAMING
								// entry that is not the service's current item on this playlist is
								// set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// If getting wifi, start downloads automatically
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!onPlaylist || !same)) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// If media carrying info about is currently being played/paused
							if (onPlaylist && same) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(key, state);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the file check runs. Kept entries whose file
					// is present under enabled caching, and non-kept entries not in the DOWNLOADED
					// state, are skipped; the rest are updated and counted as changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.keep) {
									if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(key, true);
									} else {
										activity.audioCacheService.setState(key,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// Cache service not running, so nothing to sync
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean comes from doInBackground; a cancelled task or a pass that changed
			// nothing skips the redraw.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Request codes for requestPermissions. The same values are stored in pendingPermissionRequest
	 * and select the RingtoneManager type in handleRingtoneRequest and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSION_CHANGE_SETTINGS = 50;

	/**
	 * Ids passed to showDialog: the progress dialog shown while track info loads, and the info
	 * dialog that then displays it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids, while each menu item's id carries the track index.
	 * onCreateItemContextMenu here adds the info, ringtone, notification, alarm and share groups,
	 * and onContextItemSelected dispatches on every group listed.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_QUEUE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_QUEUE_DOWNLOAD = 12;
	private static final int GROUP_QUEUE_RELEASE_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_TOGGLE_PLAY_PAUSE = 16;
	private static final int GROUP_TOGGLE_PLAY_STOP = 17;
	private static final int GROUP_QUEUE_REMOVE = 18;
	private static final int GROUP_QUEUE_REMOVE_DOWNLOAD = 19;

	/**
	 * Max cache age passed to the playlist load request; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_PLAYLIST_CACHE_MILLISECS = 86400000L;

	/**
	 * Polls the service once a second while it plays. Each run copies the position into the seek
	 * bar and current-time label, and reposts itself on the seek bar only while isPlaying holds,
	 * so pausing or stopping ends the chain. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// General
	int themeColor = -1;
	private String statusText;

	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused position
	 * blinks; blinkVisible holds the state the next tick will apply.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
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
	private boolean blinkVisible = false;

	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread;
	 * showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	// Preferences
	private static boolean firstLaunch = true;

	// Audio
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. It may be the very object the service holds, as after
	 * onServiceConnected adopts the service's list, so changes to its index or modes reach
	 * playback.
	 */
	private Playlist playlist;

	/**
	 * Whether the track list comes from the playlist manager. It decides the load path in
	 * onCreate, the save in onStop and the reload in onRestart, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * Launch-time auto-play request. autoPlayTrack is the index from the AutoPlayTrack extra, or
	 * -1 for none, and both fields are cleared after the first attempt in refreshList or
	 * onServiceConnected.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// UI
	private TextView titleView;
	/**
	 * View references are looked up lazily and fetched again when null. onStop drops titleView and
	 * seekBar, and refreshPlaybackUi always looks the seek bar up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Colors
	private int primaryColor = -536870913;
	/**
	 * Both colors start equal and are replaced by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int secondaryColor = -536870913;
	private int toolbarColor;

	// Options
	private MenuItem refreshMenuItem;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.
			NavigationHelper();

	// Audio service
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once
	 * onServiceConnected runs. onStop unbinds when either is set, so a bind still in flight is
	 * released too, and onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The pending permission code and the track's list position, both -1 when idle;
	 * pendingRingtoneType holds the position, while the RingtoneManager type is derived from the
	 * code. They survive the dialog, the settings screen and the permission prompt, and each exit
	 * path resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Set when the spinner is requested before the options menu exists, so that
	 * onCreateOptionsMenu shows it; it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	// Ringtone mgmt
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the row context menu
	 * and their handlers, while shareMenuAllowed gates the toolbar share action.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Set while the track info dialog is up and cleared by its OK button or by cancel;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Text for the info dialog, filled by showTrackInfo and kept in the saved state so the dialog
	 * can be redrawn after recreation; trackInfoScrollY restores the description's scroll.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running metadata task and the item it is for. pendingItem is saved as a parcelable so
	 * that an interrupted fetch restarts in onPrepareDialog.
	 */
	AssetLoadTask infoTask;
	AudioItem pendingItem;

	private PlayerType playerType = PlayerType.STREAM;
	private InfoLoader pendingLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * One toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Uri of the last live stream whose metadata query failed; isNewHtml compares against it so
	 * that stream is not queried again. volatile makes a write from one thread visible to reads on
	 * others.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only with a bound service and a local playlist whose files match the service's
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23, writing system settings needs a separate grant that the user gives on a
	 * settings screen; earlier versions need no check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true whenever the phone type is not PHONE_TYPE_NONE, and also when no
	 * TelephonyManager is available. A false result removes the ringtone entry and blocks setting
	 * a ringtone.
	 */
	private boolean isNotTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A null or empty name, or no bound cache service, counts as missing; names resolve inside the
	 * cache service's directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Label for toasts; any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringRes;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringRes);
	}

	/**
	 * Checks in order for external storage, a playlist, a valid item, a non-live source, and
	 * telephony for the ringtone type, with a toast for each failure. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type, and it answers by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs telephony; notification and alarm sounds go
						// ahead even when isNotTelephony is false.
						if (!isNotTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With the refresh item present, its action view is expanded now; otherwise the request is
	 * recorded and onCreateOptionsMenu shows it once the menu is built.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Second step of setting a sound, after write-settings access, which checks storage write
	 * permission. If it is granted, the sound is set at once. If the system says a rationale is
	 * due, a confirm dialog comes before the system prompt; otherwise the prompt shows directly.
	 * In both prompt cases onRequestPermissionsResult finishes using the stored pending values.
	 */
	private void handleRingtoneRequest(int requestCode, final int pos) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = pos;
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK reads pendingPermissionRequest at click time. Cancel and
								// dismissal clear both pending values, so a later result sets no
								// sound.
								ActivityCompat.requestPermissions(Audio361016.this,
										new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.
						OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, choiceListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// On the granted path the request code picks the RingtoneManager type and pos is the
			// track index. An unknown code sets nothing but still clears the pending values.
			switch (requestCode) {
				case PERMISSION_RINGTONE:
					setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					setRingtone(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The pending values
	 * are stored first so onActivityResult can continue with handleRingtoneRequest once the grant
	 * is there; declining or cancelling clears them.
	 */
	private void requestWriteSettings(int requestCode, final int pos) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = pos;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
						startActivityForResult(intent, PERMISSION_CHANGE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, choiceListener, cancelListener);
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge as
	 * MAX_AGE_MILLISECS; onCreate passes 0 when track info must show at once. The answer comes
	 * back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.action.LOAD",
				null, this, Audio361016_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME",
				"Audio361016_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio361016_PlaylistManager.class);
		// The manager's current playlist is seeded from an expander that carries only the name,
		// creation mode, modes and class name. The resource array ids travel in the intent, and
		// the result comes back as PLAYLIST_EXPANDED or an ERROR status.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio361016/playlist_0";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio361016_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio361016_track_files);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio361016_track_titles);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio361016_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio361016_track_types);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME",
				"Audio361016_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshSpinner();
	}

	/**
	 * The intent carries only the file name, so the list to save is placed in the manager's static
	 * holder before the service is started. onStop calls this unless the manager is already saving
	 * or expanding.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.action.SAVE",
				null, this, Audio361016_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME",
				"Audio361016_playlist.json");
		Audio361016_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. If the service holds a list that
		// differs from the local field and has other files than newPlaylist, the service keeps it.
		// When the lists differ but share files, the service's current track carries over; for
		// example, service index 3 whose item still matches the service's current item becomes
		// index 3 in newPlaylist. The service's playback state is then copied onto newPlaylist
		// before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.prepare();
				if (!pl.isEqualTo(playlist)) {
					if (!pl.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Playlists have same files, so set current track
					int track = pl.getCurrentIndex();
					// In case the playlist item changed, check current service entry
					if (track == -1 ||
							!AudioItem.areSame(pl.getItem(track), audioService.getCurrentItem())) {
						// See if we can find current media item
						AudioItem item = audioService.getCurrentItem();
						// The stored index is trusted only when it is set and its item matches the
						// service's current item. Otherwise the current item is searched in
						// newPlaylist first by item match and then by uri, and with no current
						// item the index is -1.
						if (item != null) {
							track = newPlaylist.indexOf(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							track = -1;
						}
					}
					// An index that is not valid in newPlaylist leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// Stored on the list, this state is what saveScrollState writes as playerState
				// when this list is the local one.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Force reload on next play!
			audioService.loadState = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * seekBar may be null after onStop, so it is looked up again before the reset.
	 */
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
	 * Redraws the controls from the service. When the service plays this playlist, the bar is
	 * enabled; for a loaded track its max becomes the duration, progress and both times are set,
	 * and progressRunnable is posted if playing. Otherwise the controls are zeroed, the title
	 * shows the no-track message and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Set up from metadata
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int maxSeek = audioService.getDuration();
					seekBar.setMax(maxSeek);
					String trackTitle = "";
					// The service's now-playing text replaces the title only when no title view is
					// cached, nothing is shown yet, or the no-track message is up. playTrack drops
					// titleView so that the next refresh writes the new track's title.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					String seekTime;
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						seekTime = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						seekTime = "0:00";
					}
					setCurrentTime(seekTime);
					String totalTimeText = "0:00";
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeText);
					// The first poll comes one second later, and progressRunnable reposts itself
					// from then on.
					if (audioService.isPlaying()) {
						// Set up a progress updater if we're playing
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh and acts only on user drags. A drag
				// seeks the service when it is on this playlist, and the time label follows the
				// thumb whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideBlinkingTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * otherwise the play button shows, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean switchToPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (switchToPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (switchToPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from task callbacks, so the dialog work is posted to handler. infoTask and
	 * pendingItem are cleared first so a saved state no longer restarts the fetch. The posted work
	 * removes the progress dialog, fills the info fields and shows the info dialog with its scroll
	 * reset.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String metaDataInfo = "";
					// A null result or the shared empty result means no stream metadata. Only the
					// item title, description and any tags read from the track are shown then.
					if (info != null && info != LoadResult.empty()) {
						// It's a stream
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For a stream, the song title goes under the item title after a blank
							// line; item "Radio One" and song "Live Set" give "Radio One", two
							// line separators, then "Live Set".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online; the block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line, and fills
						// trackInfoShoutcast.
						metaDataInfo = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// Plain old shoutcast w/no data
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metaDataInfo;
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					// Show the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than the last failed stream, so onPrepareDialog queries a
	 * stream again only if its previous query did not fail.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * SHUFFLE only tints the current image with the primary color; SEQUENTIAL and any other mode
	 * load the shuffle drawable and use the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = primaryColor;
					break;

				case SEQUENTIAL:
					Drawable sequentialSVG = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					// Draw item
					shuffle.setImageDrawable(sequentialSVG);

					color = secondaryColor;
					break;

				default:
					Drawable defaultSVG = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					// Draw item
					shuffle.setImageDrawable(defaultSVG);

					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list,
	 * which is shuffled as well only when its order differs from the local one. The icon is
	 * redrawn, the mode is saved under PLAYLIST_MODE with commit, and a toast appears if a message
	 * is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			switch (mode) {
				case SHUFFLE:
					playlist.shuffle();
					break;

				case SEQUENTIAL:
					break;
			}
		}
		Playlist curr = null;
		if (audioService != null) {
			curr = audioService.getPlaylist();
		}
		if (curr != null) {
			curr.shuffleMode = mode;
			switch (mode) {
				case SHUFFLE:
					if (playlist != null) {
						if (!curr.hasSameOrder(playlist)) {
							// Probably a new playlist, so shuffle it too
							curr.shuffle();
						}
					} else {
						curr.shuffle();
					}
					break;

				case SEQUENTIAL:
					break;
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable. OFF is
	 * tinted with the secondary color, and the two repeating modes with the primary color applied
	 * with SRC_IN after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (mode) {
				case OFF:
					Drawable offSVG = getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(offSVG);

					color = secondaryColor;
					break;

				case ALL_TRACKS:
					Drawable repeatSVG = getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(repeatSVG);

					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				case ONE_TRACK:
					Drawable repeatOneSVG = getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeat.setImageDrawable(repeatOneSVG);

					color = primaryColor;
					break;

				default:
					Drawable defaultSVG = getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp);
					// Draw item
					repeat.setImageDrawable(defaultSVG);

					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the local list, the icon and the REPEAT_MODE preference.
	 * onClick passes a toast message for each step of its cycle, while the options menu passes
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the single toast is created on first use and
	 * its text replaced.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Repeat and shuffle preferences live in this named file, mode 0 being MODE_PRIVATE; the
	 * scroll position goes instead to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity", 0);
	}

	/**
	 * loadShufflePref returns SEQUENTIAL when nothing is stored, so the playlist and service
	 * fallbacks apply only if getPrefs returns null. A stored string must be a ShuffleMode name or
	 * valueOf throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, then the local list,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return mode;
	}

	/**
	 * Scrolls to the saved first visible row, or to the top when none is stored.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A -1 position, which findFirstCompletelyVisibleItemPosition returns when no row is fully
	 * visible, is saved as 0. The playlist's player state and current index are stored alongside
	 * it.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, and then restores
	 * the scroll. With a bound service and a playlist it runs the launch auto-play: the requested
	 * track, or track 0 when auto-play is pending, plays only if the service is stopped, or paused
	 * on another playlist. For example, AutoPlayTrack 2 with the service stopped plays track 2;
	 * the request is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Create a new adapter & set the list property
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio361016);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			// If the user requested an auto-play, play the given track
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				// Only auto-play once
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// No specific track requested, play the first one
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Only auto-play once
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the local current index and reads the item from the adapter; without an adapter or an
	 * item nothing plays. The service gets this playlist, a forced reload and auto-advance off,
	 * then a play intent with TRACK_INDEX. If the service is not bound yet, the same intent binds
	 * it and onServiceConnected refreshes the controls; otherwise they refresh now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((AudioListAdapter) adapter).getItem(index);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Force load
			audioService.loadState = 0;
			audioService.setAutoAdvance(false);
			Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri) null,
					this, audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
			startService(intent);

			// Don't do this until service updates us
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update player buttons, metadata et al
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Does nothing until the current-time label has been looked up; otherwise it stops the
	 * blinking and leaves the label visible.
	 */
	private void hideBlinkingTime() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so it is what onSaveInstanceState
	 * stores and what later checks compare with the no-track message.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds the share sentence from the title, then any artist, album and year in parentheses,
	 * comma separated, then the uri for remote items. For example, title "Song", artist "Ann",
	 * year "1999" and no album give "Song (Ann, 1999)". With no title the uri alone is used, and
	 * the text is placed into the listening_to format string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += (", " + year);
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the transport and mode buttons wired up in onCreate; a null view or an unmatched id
	 * does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service, forces a reload, and starts the track at the
		// local current index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Force reload on play
				audioService.setPlaylist(playlist);
				audioService.loadState = 0;
				Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri) null,
						this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), (android.net.Uri) null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), (android.net.Uri) null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service while it plays this playlist. Otherwise
			// only the local cursor moves and the rows are redrawn, or a toast reports that there
			// is no playlist.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), (android.net.Uri) null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else {
			if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), (android.net.Uri) null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else {
				if (id == R.id.indicator_repeat) {
					// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
					// toast for each step.
					Playlist.RepeatMode mode = getRepeatMode();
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
					}
				}
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing with
	 * back or a tap outside calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * On connect the service is taken from the binder, the controls refresh, and a paused position
	 * blinks. If the service already holds a non-empty list with this list's files, that object
	 * becomes the local playlist and goes to the adapter; if it holds none or an empty one, it
	 * gets ours. A different non-empty list is left in place. Any launch auto-play then runs and
	 * the mode icons are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// Start blinking time
					startBlinking();
				}
			}
			// Make sure service is tracking our playlist
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						// Force load!
						audioService.loadState = 0;
						audioService.setAutoAdvance(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((AudioListAdapter) adapter).setPlaylist(newPlaylist);
						}
					}
				} else {
					// Service doesn't know about our playlist, so give it
					audioService.setPlaylist(playlist);
					// Force load!
					audioService.loadState = 0;
					audioService.setAutoAdvance(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to the shared audio_cache.dat file, merges and deletes
	 * this screen's own cache file, and starts a CacheSyncTask, which onStop cancels. The binder's
	 * reference must not be null, because setCacheFile is called on it at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio361016_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio361016.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * A defaultColor of -1 means the primary color comes from the toolbar theme, and with no theme
	 * primaryColor keeps its value. The secondary color comes from the theme, based on the
	 * primary, or else equals the primary. Play, pause, prev, next and the time and title text get
	 * the primary color, and the shuffle and repeat icons get the secondary.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = defaultColor;
			}
		} else {
			primaryColor = defaultColor;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
		ImageView prevImg = (ImageView) findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImg = (ImageView) findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			shuffleImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(primaryColor);
		}
	}

	/**
	 * Negative track values are ignored; any other index goes through playTrack.
	 */
	@Override
	public void onTrackSelected(int track) {
		if (track < 0) {
			return;
		}
		playTrack(track);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track index becomes the id of each menu item, and onContextItemSelected reads it back.
	 * An invalid index gives no entries. A null item gets a generic title and no info entry but
	 * still the sound and share entries. The ringtone entry also needs isNotTelephony to be true.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNotTelephony()) {
				menu.add(GROUP_RINGTONE, itemId, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, itemId, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, itemId, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Share is shown as an always-visible action with its icon when allowed, and removed
	 * otherwise. The refresh item is kept only when needRefresh is set; its reference is stored
	 * for the spinner, and a spinner deferred through progressWhenReady is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Decide whether to allow sharing
		if (shareMenuAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share option from the menu
			menu.removeItem(R.id.share);
		}

		// Decide whether to allow refresh
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			// Remove the refresh option from the menu
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				switch (getShuffleMode()) {
					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
				}
				MenuItem shuffleModeItem = shuffleMenu.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu item ids carry the track index and group ids select the action. An id of -1 or an
	 * unknown group goes to the superclass, and the handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The item id holds the track index
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		switch (id) {
			case GROUP_PLAY:
			case GROUP_PLAY_NOW:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop from the menu act only when the service is on this playlist and the
			// row is its current track; auto-advance is turned off before the intent is sent.
			case GROUP_TOGGLE_PLAY_PAUSE:
				if (audioService != null) {
					boolean sameAsService = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean ok = sameAsService && playlist.isCurrentIndex(itemId);
					if (ok) {
						// Don't automatically play next track when done
						audioService.loadState = 0;
						audioService.setAutoAdvance(false);
						intent = new Intent(audioService.getPauseAction(),
								(android.net.Uri) null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUP_TOGGLE_PLAY_STOP:
				if (audioService != null) {
					boolean sameAsService = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean ok = sameAsService && playlist.isCurrentIndex(itemId);
					if (ok) {
						// Don't automatically play next track when done
						audioService.loadState = 0;
						audioService.setAutoAdvance(false);
						intent = new Intent(audioService.getStopAction(),
								(android.net.Uri) null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the row's stored cache position to zero. For the current track of this
			// playlist the service is also told to seek to 0, with auto-advance off. Rows are
			// redrawn if anything was reset.
			case GROUP_QUEUE_REMOVE:
				if (audioService != null && playlist != null) {
					boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean ok = sameAsService && playlist.isCurrentIndex(itemId);
					boolean changed = false;
					if (ok) {
						// Force stop
						audioService.loadState = 0;
						audioService.setAutoAdvance(false);
						// Start from beginning of track
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.uriAt(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.uriAt(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Live streams and items that are not downloadable are skipped. With the cache service
			// bound, the download starts by direct call; otherwise a DOWNLOAD intent starts the
			// service with AUTOPLAY false.
			case GROUP_QUEUE_DOWNLOAD:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null && info.isDownloadable() && !info.source.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", (Uri) null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI",
									info.uri);
							intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(info.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case GROUP_QUEUE_RELEASE_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null) {
						audioCacheService.cancelDownload(info.uri);
					}
				}
				break;

			// Deletion goes through the bound cache service, or through a DELETE intent when the
			// service is not bound.
			case GROUP_QUEUE_REMOVE_DOWNLOAD:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev722938.app819171.AudioCache.action.DELETE", (Uri) null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI",
									info.uri);
							startService(intent);
						} else {
							audioCacheService.delete(info.uri);
						}
					}
				}
				break;

			// Downloads the track and plays it afterwards. A play intent with the track index,
			// playlist id, manager prefix, title and a pending load intent for the playlist file
			// is wrapped in a PendingIntent for the cache service, so it can start playback once
			// the download ends. Each PendingIntent gets a fresh IdGenerator request code so that
			// an earlier one is not reused.
			case GROUP_QUEUE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					// Live streams can't be cached
					if (info != null && info.isDownloadable() && !info.source.isLiveStream()) {
						String uri = info.uri;
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String description = info.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev722938.app819171.audio.action.PLAY", (Uri) null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID",
									pl.id);
						}
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX",
								Audio361016_PlaylistManager.getActionPrefix());
						if (description != null && !description.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE",
									description);
						}
						// Get Playlist Manager Load intent and add it
						Intent loadIntent = Audio361016_PlaylistManager.createLoadIntent(
								this, "Audio361016_playlist.json");
						PendingIntent pendingLoad = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
								pendingLoad);
						// Cache service needs to know which intent to start
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(uri, false, true, pendingIntent);
							} else {
								intent = new Intent(
										"com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", (Uri) null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", uri);
								intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// The item is stored and the progress dialog shown; onPrepareDialog then starts the
			// metadata fetch for it.
			case GROUP_INFO:
				if (playlist != null) {
					final AudioItem info = playlist.getItem(itemId);
					if (info != null) {
						pendingItem = info;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			// The text from getListeningText is sent as a plain-text ACTION_SEND intent; the
			// MivorioThemeColors label fallback applies only when that text is empty.
			case GROUP_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem info = playlist.getItem(itemId);
						if (info != null) {
							String text = getListeningText(info);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										MivorioThemeColors.getLabel(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Setting a sound takes two grants in order: write-settings access first, through
			// requestWriteSettings when missing, then storage write permission in
			// handleRingtoneRequest.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(PERMISSION_RINGTONE, itemId);
					} else {
						requestWriteSettings(PERMISSION_RINGTONE, itemId);
					}
				}
				break;

			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(PERMISSION_NOTIFICATION, itemId);
					} else {
						requestWriteSettings(PERMISSION_NOTIFICATION, itemId);
					}
				}
				break;

			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(PERMISSION_ALARM, itemId);
					} else {
						requestWriteSettings(PERMISSION_ALARM, itemId);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The shuffle entries set handled to false, so the superclass also sees them after the mode
	 * changes; the repeat entries do nothing without a playlist and fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				handled = true;
				String text = "";
				AudioItem audioItem = null;
				// The share text prefers the service's now-playing text when a track is loaded,
				// with the uri appended for remote items. Otherwise it uses the local current
				// item's text, and failing both, a label from MivorioThemeColors.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = getListeningText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							MivorioThemeColors.getLabel(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.refresh:
				// The scroll is saved first so that refreshList returns to it once the expanded
				// list arrives.
				saveScrollState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									(android.net.Uri) null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361016_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A foreground color of -1 leaves the controls' background as it is; bgColor goes to
	 * applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int fgColor, int bgColor) {
		if (fgColor != -1) {
			toolbarColor = fgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bgColor);
	}

	/**
	 * After the write-settings screen, a grant with a pending request moves on to the storage
	 * permission step; no grant clears the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					handleRingtoneRequest(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The stored pendingRingtoneType is the track position from the original request. Every result
	 * clears the pending values, denials included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Sets up the toolbar, the inflated control bar and its click wiring, and the list, then
	 * restores dialog and status state from savedInstanceState. It then gets the playlist either
	 * from the manager, asynchronously, or by building it from resource arrays, and finally
	 * applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio361016_activity_title);

		// The stub is filled with the music controls layout, and NO_ID keeps the inflated root's
		// own id; if inflation yields no view, the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controlView = musicControls.inflate();
			if (controlView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Switch to pause when clicked, ie. start playback
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Switch to play when clicked, ie. pause playback
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Load the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler, since it is used without a null check here and in
		// later refreshes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor is passed to MivorioThemeColors.getLabel for the fallback share text.
		if (themeColor == -1) {
			themeColor = MivorioThemeColors.getDefault(this);
		}
		// Processing a previous session
		boolean showingInfo = false;
		// A restored pendingItem means a metadata fetch was interrupted, which counts as showing
		// info, so the playlist below is loaded with a max age of 0.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// A screen made again, as after a turn, does not play the launch's track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file with a
		// one-day max age, or 0 while info is being shown, and the result arrives through the
		// receiver. Any other list is built at once from the resource arrays and shown.
		if (!Audio361016_PlaylistManager.isLoadingOrExpanding(this)) {
			// Support new and expandable modes!
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361016_track_types,
					R.array.Audio361016_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// If we're showing Track Info, don't want to delay that by preload complete checks
				boolean justLoad = showingTrackInfo || showingInfo;
				loadPlaylist(justLoad ? 0L : DEFAULT_PLAYLIST_CACHE_MILLISECS);
			} else {
				// Assume PlaylistExpander with sizes matches up
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio361016/playlist_0";
				expander = expander.fromResources(this,
						R.array.Audio361016_track_files,
						R.array.Audio361016_track_titles,
						R.array.Audio361016_track_descriptions,
						R.array.Audio361016_track_types);
				expander.creationMode = Playlist.CreationMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its result arrives after onStart registers the receiver.
			// On a fresh launch the flags are computed here, and the spinner is restored if
			// expansion is still running.
			if (savedInstanceState == null) {
				// First time the activity is started?
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio361016_track_types,
						R.array.Audio361016_track_files);
				needRefresh = playlistExpandable;
			}
			// In case loading/expansion is still running, restore UI state
			if (Audio361016_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Select the desired stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats this load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Initialize the UI
		applyThemeColors(-1);
	}

	/**
	 * Dialogs are created once per id and reused until removeDialog. Cancelling the progress
	 * dialog cancels a running info task and clears its item; without a task, cancel leaves
	 * pendingItem set.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog theDialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				theDialog = pd;
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info,
						null);
				theDialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				theDialog = super.onCreateDialog(id);
				break;
		}
		return theDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, including when it is shown again after recreation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_PROGRESS:
				// The pending item selects the fetch: live streams query their server unless the
				// last query for that uri failed, and other items read tags from an asset or a
				// file. Every path ends in showTrackInfo, which swaps the progress dialog for the
				// info dialog.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live stream, so ask the server for its metadata
					if (item.source.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							// New server call needed
							AssetLoadCallback callback = new AssetLoadCallback() {
								@Override
								public void onLoadComplete(AudioItem loadedItem, LoadResult info, Exception err) {
									// A failed query records the uri in lastBadHtml, so the next
									// request for this stream shows the title without querying.
									if (err != null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						// Start loading the asset ID3 info
						pendingItem = item;
						AssetLoadCallback infoCallback = new AssetLoadCallback() {
							@Override
							public void onLoadComplete(AudioItem loadedItem, LoadResult info, Exception err) {
								// The tags read from the track go onto the item
								if (err == null && loadedItem != null) {
									item.artist = loadedItem.artist;
									item.album = loadedItem.album;
									item.year = loadedItem.year;
								}
								// On error show just the title
								showTrackInfo(item, err != null ? null : info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							infoTask = assetTask;
							try {
								// Asset paths get the playlist folder as a prefix when it is set;
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String path = item.uri;
								if (playlist != null && playlist.folder != null &&
										!"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().
										openFd(path);
								assetTask.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(infoCallback);
							infoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item, as when the dialog comes back after the fetch has
					// ended, the progress dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;

			case DIALOG_TRACK_INFO:
				// Each section shows with its heading and divider only when its text is non-empty,
				// and a missing title shows the no-title message. The description's scroll is
				// restored after layout by posting to the scroll view.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.VISIBLE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.GONE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being carried across a configuration change; onPause clears
		// the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll is read from the live view, so a rotation keeps the reader's place
	 * in the description.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * When a stopped screen with an expandable list returns, the manager's last status decides:
	 * EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio361016_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_CACHE_MILLISECS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and current track are saved on every pause so that refreshList can
		// restore the scroll.
		saveScrollState();
		retainedInstance = false;
	}

	/**
	 * Reads the player type, binds the player service with a START intent unless a bind is already
	 * made or requested, binds the cache service, registers the three local receivers if not yet
	 * registered, and redraws the controls. Binding does not deliver the intent to onStartCommand,
	 * so no playback starts here.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Just go ahead and bind it. We don't want to start playback in the service
			Intent intent = new Intent("com.mivorio.dev722938.app819171.audio.action.START",
					(android.net.Uri) null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Create the audio broadcast receiver
		IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (audioReceiver == null) {
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Start listening for ringtone-set responses
		if (ringtoneReceiver == null) {
			IntentFilter rfilter = new IntentFilter(
					"com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
			rfilter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
			rfilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, rfilter);
			}
		}
		// Start listening for playlist manager events
		if (playlistReceiver == null) {
			IntentFilter rfilter = new IntentFilter(
					"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_LOADED");
			rfilter.addAction(
					"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			rfilter.addAction(
					"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_SAVED");
			rfilter.addAction(
					"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			rfilter.addAction(
					"com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.broadcast.ERROR");
			rfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, rfilter);
			}
		}
		// Set up from metadata
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Releases what onStart set up. The playlist is saved first unless the manager is busy
		// saving or expanding; then the sync task is cancelled, both services unbound and the
		// receivers unregistered. Finally the cached title and seek bar are dropped and the
		// spinner hidden.
		super.onStop();
		// The blinking starts again when the player service reconnects
		hideBlinkingTime();
		// Don't do this if expanding/saving right now!
		if (playlistExpandable &&
				!Audio361016_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * progressWhenReady is cleared too, so a menu rebuilt later does not bring the spinner back.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * A running metadata task is cancelled and the service reference dropped before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
}
