/*
 * Shows a playlist of audio tracks as a list and drives playback by sending intents to a bound
 * player service, whose local broadcasts then update the seek bar, buttons, title and a blinking
 * time display. Loading, expanding and saving the playlist go through a playlist manager service,
 * and PlaylistManagerReceiver takes the resulting playlist, keeps the stored shuffle and repeat
 * modes and hands it to the player. Each time the cache service connects, CacheSyncTask reconciles
 * its entries with the playlist. Row context menus set system sounds after permission steps, share
 * text, manage downloads or fetch track details into a dialog. Bindings and receivers are made in
 * onStart and released in onStop.
 */
package com.mivorio.dev722938.app819171;

import android.app.Activity;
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev722938.app819171.AudioService.PlaybackState;
import com.mivorio.dev722938.app819171.CacheItem.CacheState;
import com.mivorio.dev722938.app819171.Playlist.AdvanceReason;
import com.mivorio.dev722938.app819171.Playlist.CreationMode;
import com.mivorio.dev722938.app819171.Playlist.PlaylistExpander;
import com.mivorio.dev722938.app819171.Playlist.RepeatMode;
import com.mivorio.dev722938.app819171.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio361035 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
	private static boolean firstStart = true;
	/**
	 * One helper serves the whole class; isParentReachable asks it, with a fixed theme name,
	 * whether a parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	/**
	 * Last primary swatch colour that was not -1; onToolbarSwatchReady paints the music-controls
	 * bar with it.
	 */
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * True from the cache service's connection callback until its disconnection or onStop; onStart
	 * binds only while it is false, so a started screen does not bind again while connected.
	 */
	private boolean cacheBound;
	/**
	 * The receivers are created and registered in onStart only while null, and onStop unregisters
	 * them and sets them back to null, which keeps each registration paired with one removal.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reconciliation run started each time the cache service connects; onStop cancels it, and the
	 * task checks for cancellation between playlist items.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track-info dialog, inflated when dialog 2 is first created; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info text, saved and restored across recreation and reset to 0
	 * whenever new track info is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog, filled by showTrackInfo, TrackInfoCallback or
	 * TrackInfoFailure and carried through the saved state; any that is null or empty hides its
	 * row in onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * -1 means unset; onCreate replaces it with the theme default, and its label fills the share
	 * text when no track text is available.
	 */
	int accentColor = -1;

	/**
	 * Item whose details are being fetched. It is set before progress dialog 3 opens and saved in
	 * the instance state, so a recreated screen sees it and onCreate loads the playlist with a
	 * maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running detail fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	AssetLoadTask infoTask;
	/**
	 * Address of the last live stream whose status fetch failed, written by AssetLoadListener and
	 * read by isNewHtml; it is kept in the saved state so a failing stream is not fetched again
	 * after recreation.
	 */
	volatile String lastHtml;

	/**
	 * Whether the track resource arrays need expanding by the manager service; it decides between
	 * a manager-loaded and a directly built playlist, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first row is played once both a playlist and the player service are present;
	 * onServiceConnected and refreshList reset it after acting.
	 */
	private boolean refreshPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view is expanded while an expansion runs; null when the menu
	 * has no refresh item or has not been created yet.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh indicator was requested before the menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshStarted;
	/**
	 * Whether the refresh item stays in the options menu; saved and restored with the instance
	 * state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be shown; the dialog's OK and cancel reset it,
	 * and onPrepareDialog leaves the views alone when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * pendingIndex holds the sound request code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingType the row index, so a choice survives the asynchronous dialogs, the settings
	 * screen and the permission result; -1 in either means nothing is pending.
	 */
	private int pendingIndex = -1;
	private int pendingType = -1;
	private Playlist playlist;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls and for the shuffle and repeat indicators; applyThemeColors replaces
	 * these starting values from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStart binds only when both are false, and onStop unbinds when either
	 * is true, which also releases a binding still waiting to connect.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the row context menu; each gates both adding its entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Views found lazily by id and cached; onStop clears titleView and seekBar so they are looked
	 * up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility the next blink step applies to the current-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from fetch callbacks reach dialogs and views
	 * on the activity's thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Row from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both a playlist and the service consumes it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the player service. On connection it refreshes the controls, restarts the blink for
	 * a paused track of this playlist, settles which playlist object both sides use, and then
	 * carries out a pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The service is taken from the binder's reference; the null checks below cover a
			// reference that yields nothing.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Both sides should end on one object: a non-empty service playlist that is the same
			// playlist replaces the local one and feeds the adapter, an absent or empty one
			// receives the local playlist, and a different non-empty one is left playing
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isSamePlaylist) {
						playlist = servicePlaylist;
						audioService.loadState = 0;
						audioService.setAutoAdvance(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.loadState = 0;
					audioService.setAutoAdvance(false);
				}
				// The launch row takes precedence over a pending first-row start, and each is
				// reset so it runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Icons follow the stored modes even when no playlist is present.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, sets its cache file, passes the second file name to
	 * mergeAndDelete, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			AudioCacheService cacheService = Audio361035.this.cacheService;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio361035_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The owner must be set before execute, since doInBackground reads the playlist and
			// both services through it.
			cacheSyncTask.owner = Audio361035.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};

	/**
	 * Each run flips the current-time view: with blinkVisible false at first, the first run hides
	 * the text and the next shows it again; stopBlink ends the cycle with the text visible.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			TextView textView = currentTimeView;
			if (textView != null) {
				int i;
				if (blinkVisible) {
					textView = currentTimeView;
					i = View.VISIBLE;
				} else {
					textView = currentTimeView;
					i = View.INVISIBLE;
				}
				textView.setVisibility(i);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it reports playing; the next run is posted on the
	 * seek bar, so the loop ends by itself once playback stops or the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				SeekBar seekBar = Audio361035.this.seekBar;
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means no position; the bar clamps the negative progress to its minimum
					// and the text shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						Audio361035.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						Audio361035.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private InfoLoader infoLoader;

	/**
	 * Builds the share text for a row. A title with extras gives, for title Song, no album, artist
	 * Band and year 1999, the text Song (Band, 1999); a remote item then gets a space and its
	 * address appended. Without a title only the address is used, and with neither the empty text
	 * is placed into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += (", " + artist);
						}
						if (hasYear) {
							nowPlaying += (", " + year);
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += (", " + year);
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				boolean hasUrl = url != null && url.length() > 0;
				if (hasUrl) {
					nowPlaying = item.uri;
				}
			}
		}
		String format = getString(R.string.listening_to, nowPlaying);
		return format;
	}

	/**
	 * Last step before setting a sound: records the request in the pending fields, then either
	 * asks for external-storage write access, through a rationale dialog when the system asks for
	 * one, or, with access already held, sets the sound at once and clears the pending fields.
	 */
	private void requestSoundPermission(int requestCode, int itemIndex) {
		pendingIndex = requestCode;
		pendingType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused so onRequestPermissionsResult
								// can tell ringtone, notification and alarm apart.
								ActivityCompat.requestPermissions(Audio361035.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingIndex);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingIndex = -1;
								pendingType = -1;
								break;
							default:
								pendingIndex = -1;
								pendingType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingIndex = -1;
						pendingType = -1;
					}
				};
				showPermissionRationale(rationale, rationaleListener, cancelListener);
			} else {
				// Without a rationale the request goes out directly; the pending fields stay set
				// until onRequestPermissionsResult reads and clears them.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// A code other than 1 to 3 sets nothing, but the pending fields are still cleared.
			switch (requestCode) {
				case 1:
					setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingIndex = -1;
			pendingType = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
	 * while track info is shown or being fetched. PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.LOAD", null, this, Audio361035_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361035_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The track-info helpers' steps: the fetch has ended, nothing is pending, the dialog opens at
	 * its top.
	 */
	void clearTrackInfo() {
		infoTask = null;
	}

	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called when a stream's status fetch ends. It clears the fetch state at once and posts the
	 * rest to the main handler, which closes the progress dialog, fills the dialog fields and
	 * opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// A null result, or the object LoadResult.empty() returns (compared by
					// reference), shows only the item title. Otherwise a non-empty song title is
					// placed under the item title after two line breaks, and five status lines are
					// joined into the stream block.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = loadResult.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + loadResult.getSongTitle()) : item.title;
						// A non-zero status selects the online text.
						String status = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, loadResult.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, loadResult.bitrate);
						shoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;
					// Streams carry no tags here, so the artist, album and year rows are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only switches the tint to the primary colour and keeps the current drawable; every
	 * other mode resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows the toast only for non-empty text, so menu calls that pass null
	 * stay silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		ShuffleMode mode = shuffleMode;
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		AudioService audioService = this.audioService;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When the service playlist already has the local playlist's order, for instance
			// because playTrack handed it the same object, it is not shuffled again, which keeps
			// both in the one order just made.
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (this.playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(this.playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				// Stored where getShuffleMode reads first, so it overrides the playlist's own mode
				// on later reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain icon with the secondary tint; ONE_TRACK uses the single-repeat icon and
	 * ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, stores it under REPEAT_MODE
	 * where getRepeatMode reads first, and shows the toast only for non-empty text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which code; back or a
	 * touch outside goes to the cancel listener.
	 */
	private void showPermissionRationale(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(text);
		AlertDialog.Builder configured = builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog create = configured.create();
		create.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean updateImmediately = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		ImageButton playButton = this.playButton;
		if (playButton != null) {
			if (updateImmediately) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		ImageButton pauseButton = this.pauseButton;
		if (pauseButton != null) {
			if (updateImmediately) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null address other than the last failed one; after a failure on address A, A
	 * gives false and B gives true, and null always gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = html != null && !html.equals(lastHtml);
		return isNewHtml;
	}

	/**
	 * Used when the app may not change system settings. After the rationale, OK opens the system
	 * screen for this package with request code 50 and onActivityResult continues from there;
	 * cancel clears the pending fields.
	 */
	private void writeSettingsPermissionRequest(int requestCode, int itemIndex) {
		pendingIndex = requestCode;
		pendingType = itemIndex;
		final Audio361035 activity = this;
		int resId = R.string.write_settings_permission_request;
		String rationale = getString(resId);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permission = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						String uri = "package:com.mivorio.dev722938.app819171";
						Uri data = Uri.parse(uri);
						permission.setData(data);
						startActivityForResult(permission, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						activity.pendingIndex = -1;
						activity.pendingType = -1;
						break;
					default:
						activity.pendingIndex = -1;
						activity.pendingType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingIndex = -1;
				pendingType = -1;
			}
		};
		showPermissionRationale(rationale, listener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. With a service
	 * playlist that differs from the local one and is not the same playlist, it returns without
	 * handing over; with another copy of the same playlist, the current index is carried across.
	 * In the remaining cases the playback state is copied and the new object is given to the
	 * service; with no service playlist it is handed over directly.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used only when its entry is the item actually
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by address. For example, index -1 with the playing item at
					// row 5 of the new list gives 5, and the index is applied only if valid.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.loadState = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			Toast toast = this.toast;
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the primary colour from the argument, or for -1 from the toolbar theme (left as is
	 * without such a theme), derives the secondary colour from that theme or copies the primary,
	 * then tints the controls. The shuffle and repeat indicators get the secondary tint here;
	 * updateShuffleIcon and updateRepeatIcon apply the mode tint when they next run.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in turn for mounted storage, a playlist, an item at the index, a non-stream item and,
	 * for ringtones, a phone; the first failed check shows its toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSystemSound(int index, int type) {
		if (isStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.source.isLiveStream()) {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							int resId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					int resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			} else {
				int resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	private TextView totalTimeView;

	/**
	 * Makes a row current and starts it: the local index is set, the item comes from the adapter,
	 * and only when both item and service exist is the playlist handed over and a play intent with
	 * the index sent. If the service is not yet bound, the same intent is used to bind, and
	 * onServiceConnected refreshes the controls later.
	 */
	private void playTrack(int index) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.loadState = 0;
				audioService.setAutoAdvance(false);
				String playAction = audioService.getPlayAction();
				Intent intent = new Intent(playAction, null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
				startService(intent);
				// The cached title view is dropped so the next setTrackTitle looks it up again.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private void setCurrentTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		TextView textView = currentTimeView;
		if (textView != null) {
			textView.setText(string);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type raises
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Last text given to the title view, kept even when the view is missing; comparing it with the
	 * no_track string tells whether a real title is shown, and it is saved in the instance state.
	 */
	private String statusText;

	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		TextView textView = titleView;
		if (textView != null) {
			textView.setText(trackTitle);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the track resource arrays: a playlist built with this
	 * screen's name, modes and class is stored as the manager's current playlist, and the manager
	 * is told which arrays to read, which file to use and to save afterwards. The refresh
	 * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361035_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Audio361035/playlist_8";
		expander.creationMode = CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio361035_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361035_track_files);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361035_track_titles);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361035_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361035_track_types);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361035_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use, and restores the
	 * saved scroll row. A pending autoplay or first-row start is carried out only if the service
	 * is stopped, or paused on another playlist, so playback of this list is not interrupted;
	 * either way the pending value is cleared. Without a service the pending values wait for
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361035);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (refreshPending) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing was pending, so there is nothing to reset.
					return;
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes.
	 */
	private SharedPreferences getAudioPrefs() {
		String name = "com.mivorio.dev722938.app819171.AudioActivity";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins; the playlist value, the service value and finally OFF are used only
	 * when no preferences object is available, because the read supplies OFF as its default
	 * otherwise.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			String defaultModeName = RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defaultModeName);
			// valueOf throws for a stored name that is not a RepeatMode constant.
			repeatMode = RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String defaultModeName = ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defaultModeName);
			// valueOf throws for a stored name that is not a ShuffleMode constant.
			shuffleMode = ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * Reads this activity's own preferences; row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			String listIndexKey = "listIndex";
			int index = preferences.getInt(listIndexKey, 0);
			LinearLayoutManager layoutManager = this.layoutManager;
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (reported as -1),
	 * together with the playlist's player state and current index.
	 */
	private void saveScrollPosition() {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				Editor editor = preferences.edit();
				if (editor != null) {
					String listIndexKey = "listIndex";
					editor.putInt(listIndexKey, index);
					Playlist playlist = this.playlist;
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
	 * True whenever the service's playlist is the same playlist as the local one, whatever the
	 * playback state; controls and broadcasts use it to decide whether the service's state
	 * concerns this screen.
	 */
	private boolean isPlaylistPlaying() {
		AudioService audioService = this.audioService;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
			if (isSamePlaylist) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= 23) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * A missing TelephonyManager counts as a phone; phone type NONE drops the ringtone menu entry
	 * and turns a ringtone request into a toast.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = true;
		if (tm != null) {
			int type = tm.getPhoneType();
			hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu item present the refresh action view is expanded at once; without it,
	 * refreshStarted remembers the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		boolean started = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			started = false;
		}
		refreshStarted = started;
	}

	/**
	 * Also clears a deferred start, so a later menu creation does not restart the indicator.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshStarted = false;
	}

	/**
	 * Syncs the player controls with the service. When the service holds this playlist the bar is
	 * enabled, and for a loaded track it gets the duration as maximum, the position and both time
	 * texts, with the position poll started while playing. Otherwise the bar is disabled, the
	 * times read 0:00, the title shows no_track, blinking stops and the rows are redrawn.
	 */
	private void updateControls() {
		int i = R.id.seekbar;
		SeekBar seekbar = (SeekBar) findViewById(i);
		this.seekBar = seekbar;
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// A title already set from broadcasts is kept; the service text replaces it
					// only when no view is cached, nothing was shown yet, or the placeholder is
					// showing.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this playlist; the time
				// text follows the drag either way.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(position);
							}
							String timeString = TimeFormatter.format(position);
							Audio361035.this.setCurrentTimeText(timeString);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String status = getString(R.string.no_track);
				setTrackTitle(status);
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the request is sent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.SAVE", null, this, Audio361035_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361035_playlist.json");
		Audio361035_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Leaves the time view visible so blinking does not end with it hidden; nothing happens while
	 * the view has not been found.
	 */
	private void stopBlink() {
		if (blinker != null) {
			TextView textView = currentTimeView;
			if (textView != null) {
				blinker.stop();
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the group id names the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the item id carries the row index, which onContextItemSelected reads
	 * back. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					String title = item.title;
					menu.setHeaderTitle(title);
					int menuItemId = R.string.audio_context_menu_track_info;
					menu.add(6, index, 0, menuItemId);
				} else {
					int resId = R.string.audio_context_menu_title;
					menu.setHeaderTitle(resId);
				}
				// The ringtone entry also needs a phone.
				if (ringtoneEnabled) {
					if (hasTelephony()) {
						int resId = R.string.audio_context_menu_ringtone;
						menu.add(1, index, 0, resId);
					}
				}
				if (notificationEnabled) {
					int resId = R.string.audio_context_menu_notification_sound;
					menu.add(2, index, 0, resId);
				}
				if (alarmEnabled) {
					int resId = R.string.audio_context_menu_alarm_sound;
					menu.add(3, index, 0, resId);
				}
				if (shareEnabled) {
					int resId = R.string.audio_context_menu_share;
					menu.add(4, index, 0, resId);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361035_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		String theme = "material";
		return parentChecker.canReachParent(this, theme);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the system write-settings screen. With the grant, a stored
		// choice continues to the storage step; without it, the choice is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingIndex != -1 && pendingType != -1) {
					requestSoundPermission(pendingIndex, pendingType);
				}
			} else {
				pendingIndex = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play, pause and stop act through service intents; previous
	 * and next do so when the service holds this playlist, and otherwise only move the local
	 * current row and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			int playButtonId = R.id.play;
			int pauseButtonId = R.id.pause;
			int stopButtonId = R.id.stop;
			int prevButtonId = R.id.prev;
			int nextButtonId = R.id.next;
			int shuffleButtonId = R.id.indicator_shuffle;
			int repeatButtonId = R.id.indicator_repeat;
			if (id == playButtonId) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.loadState = 0;
					String playAction = audioService.getPlayAction();
					Intent intent = new Intent(playAction, null, this, audioService.getClass());
					// Plays the playlist's current row, or row 0 without a playlist, with player
					// type 0.
					int playIndex = 0;
					if (playlist != null) {
						playIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", playIndex);
					int playerType = 0;
					intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", playerType);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == pauseButtonId) {
				if (audioService != null) {
					String pauseAction = audioService.getPauseAction();
					Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == stopButtonId) {
				if (audioService != null) {
					String stopAction = audioService.getStopAction();
					Intent intent = new Intent(stopAction, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == prevButtonId) {
				if (isPlaylistPlaying()) {
					String prevAction = audioService.getPreviousAction();
					Intent intent = new Intent(prevAction, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			} else if (id == nextButtonId) {
				if (isPlaylistPlaying()) {
					String nextAction = audioService.getNextAction();
					Intent intent = new Intent(nextAction, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			} else if (id == shuffleButtonId) {
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == repeatButtonId) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Acts on a row menu choice: the group id selects the action and the item id is the row index.
	 * An item id of -1 or an unknown group goes to the superclass; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int category = item.getGroupId();
			switch (category) {
				case 1:
					// Sound choices need permission to change system settings first and then
					// storage access; without the former the settings screen is requested first.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, index);
						} else {
							writeSettingsPermissionRequest(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, index);
						} else {
							writeSettingsPermissionRequest(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, index);
						} else {
							writeSettingsPermissionRequest(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								String defaultDetails;
								if (nowPlaying.length() != 0) {
									defaultDetails = nowPlaying;
								} else {
									// When the built text is empty, the accent colour's label goes
									// into the listening_to string.
									Object[] args = {MivorioThemeColors.getLabel(this, accentColor)};
									int defaultDetailsId = R.string.listening_to;
									defaultDetails = getString(defaultDetailsId, args);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								String extra = Intent.EXTRA_TEXT;
								intent.putExtra(extra, defaultDetails);
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// onPrepareDialog for dialog 3 reads this pending item to start the
							// fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Downloads and then plays; only downloadable, non-stream items qualify.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							PendingIntent onCompleteIntent = null;
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the playlist-load and play intents are not matched to earlier
							// PendingIntents with equal intents.
							int requestCode = IdGenerator.next();
							Playlist params = playlist;
							AudioItem itemParams = audioItem;
							String title = itemParams.title;
							String playIntentAction = "com.mivorio.dev722938.app819171.audio.action.PLAY";
							Intent playIntent = new Intent(playIntentAction, null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
							int playerType = 0;
							playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", playerType);
							if (params != null) {
								String playlistId = params.id;
								playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", playlistId);
							}
							String prefix = Audio361035_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", title);
							}
							String playlistFile = "Audio361035_playlist.json";
							// The play intent carries a second PendingIntent that reloads this
							// screen's playlist file, and the outer PendingIntent wrapping the
							// play intent is what the download receives as its completion action.
							Intent intent = Audio361035_PlaylistManager.createLoadIntent(this, playlistFile);
							String playlistLoadIntentExtra = "com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT";
							onCompleteIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
							playIntent.putExtra(playlistLoadIntentExtra, onCompleteIntent);
							onCompleteIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (onCompleteIntent != null) {
								// A bound cache service is called directly; otherwise a download
								// intent with the same address, autoplay flag and completion
								// intent starts the service.
								if (cacheService != null) {
									String uri = itemParams.uri;
									boolean isVideo = false;
									boolean autoPlay = true;
									cacheService.startDownload(uri, isVideo, autoPlay, onCompleteIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", itemParams.uri);
									downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", onCompleteIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								int resId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							// Downloads without playing, by direct call when bound or by intent
							// otherwise.
							if (cacheService == null) {
								String action = "com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD";
								Context context = getApplicationContext();
								Intent intent = new Intent(action, null, context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
								String autoPlayKey = "com.mivorio.dev722938.app819171.extra.AUTOPLAY";
								intent.putExtra(autoPlayKey, false);
								startService(intent);
							} else {
								cacheService.download(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound service; without it the choice does nothing.
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletes the cached copy, by direct call when bound or by intent
							// otherwise.
							if (cacheService == null) {
								String action = "com.mivorio.dev722938.app819171.AudioCache.action.DELETE";
								Context context = getApplicationContext();
								Intent intent = new Intent(action, null, context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.delete(audioItem.uri);
							}
						}
					}
					break;
				// Both groups simply play the row.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null) {
						Playlist playlist = this.playlist;
						// Pause acts only when the row is the current one of the playlist the
						// service holds; the same rule applies to stop below.
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							boolean canPlay = playlist.isCurrentIndex(index);
							if (canPlay) {
								audioService.loadState = 0;
								audioService.setAutoAdvance(false);
								String pauseAction = audioService.getPauseAction();
								Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						Playlist playlist = this.playlist;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							boolean canPlay = playlist.isCurrentIndex(index);
							if (canPlay) {
								audioService.loadState = 0;
								audioService.setAutoAdvance(false);
								String stopAction = audioService.getStopAction();
								Intent intent = new Intent(stopAction, null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18:
					if (audioService != null) {
						Playlist playlist = this.playlist;
						if (playlist != null) {
							boolean handledRepeatMenu = false;
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
							// For the current row of the playing playlist, seek to 0 and reset the
							// cached position; for any other row only the cached position is
							// reset. The list is redrawn if either happened.
							if (isSamePlaylist && playlist.isCurrentIndex(index)) {
								audioService.loadState = 0;
								audioService.setAutoAdvance(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									String uri = playlist.uriAt(index);
									cacheService.setPosition(uri, 0);
								}
								handledRepeatMenu = true;
							} else if (cacheService != null) {
								int cacheModeNone = 0;
								String uri = playlist.uriAt(index);
								cacheService.setPosition(uri, cacheModeNone);
								handledRepeatMenu = true;
							}
							if (handledRepeatMenu) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen: inflates the controls stub, wires the buttons and list, restores dialog
	 * and refresh state, reads a launch autoplay row, then obtains the playlist either through the
	 * manager service or directly from resources, and finally applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		int titleResId = R.string.Audio361035_activity_title;
		setToolbarTitle(titleResId);
		int musicControlsResId = R.id.music_controls;
		ViewStub controlsViewStub = (ViewStub) findViewById(musicControlsResId);
		if (controlsViewStub != null) {
			int layoutResId = R.layout.music_controls;
			controlsViewStub.setLayoutResource(layoutResId);
			controlsViewStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden.
			if (controlsViewStub.inflate() == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		int playButtonResId = R.id.play;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(playButtonResId);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		int pauseButtonResId = R.id.pause;
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(pauseButtonResId);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		int prevButtonResId = R.id.prev;
		ImageButton prevButton = (ImageButton) findViewById(prevButtonResId);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		int nextButtonResId = R.id.next;
		ImageButton nextButton = (ImageButton) findViewById(nextButtonResId);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		int shuffleButtonResId = R.id.indicator_shuffle;
		ImageButton shuffleButton = (ImageButton) findViewById(shuffleButtonResId);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		int repeatButtonResId = R.id.indicator_repeat;
		ImageButton repeatButton = (ImageButton) findViewById(repeatButtonResId);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		int recyclerResId = R.id.recycler;
		RecyclerView recyclerView = (RecyclerView) findViewById(recyclerResId);
		this.recyclerView = recyclerView;
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = layoutManager;
		recyclerView.setLayoutManager(layoutManager);
		// -1 means unset; it receives the default accent.
		if (accentColor == -1) {
			accentColor = MivorioThemeColors.getDefault(this);
		}
		boolean needTrackInfo = false;
		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.pendingItem = pendingItem;
			// A fetch cut off by recreation is noted so the playlist load below uses a maximum age
			// of 0.
			if (pendingItem != null) {
				needTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			int scrollY = 0;
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", scrollY);
			trackInfoScrollY = scrollY;
			String title = savedInstanceState.getString("StatusText");
			statusText = title;
			if (title != null) {
				setTrackTitle(title);
			}
			this.refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// A screen made again, as after a turn, does not play the launch's track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// While the manager is idle, an expandable playlist is loaded from its file, allowing one
		// day of age or none while track info is shown or being fetched; otherwise the playlist is
		// built here from the resource arrays and shown at once.
		if (!Audio361035_PlaylistManager.isLoadingOrExpanding(this)) {
			int typeArrayResId = R.array.Audio361035_track_types;
			int filesArrayResId = R.array.Audio361035_track_files;
			playlistExpandable = Playlist.isExpandable(this, typeArrayResId, filesArrayResId);
			if (playlistExpandable) {
				refreshNeeded = true;
				long loadTimeout = 86400000L;
				if (showingTrackInfo || needTrackInfo) {
					loadTimeout = 0;
				}
				loadPlaylist(loadTimeout);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio361035/playlist_8";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio361035_track_files, R.array.Audio361035_track_titles, R.array.Audio361035_track_descriptions, R.array.Audio361035_track_types);
				filled.creationMode = CreationMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.className = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// While the manager is busy its broadcast delivers the playlist; a fresh start still
			// works out whether the list is expandable, and a running expansion shows the refresh
			// indicator.
			if (savedInstanceState == null) {
				int typeArrayResId = R.array.Audio361035_track_types;
				int filesArrayResId = R.array.Audio361035_track_files;
				boolean isExpandable = Playlist.isExpandable(this, typeArrayResId, filesArrayResId);
				playlistExpandable = isExpandable;
				refreshNeeded = isExpandable;
			}
			if (Audio361035_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme.
		int backgroundColor = -1;
		applyThemeColors(backgroundColor);
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog built around trackInfoView, 3 the indeterminate
	 * progress shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				int infoTitleResId = R.string.track_info_dialog_title;
				dialog = builder.setTitle(infoTitleResId).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Both OK and cancel mark the info dialog as no longer shown, so it is not
						// prepared or restored as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				int infoStringResId = R.string.getting_track_info;
				String getInfoString = getString(infoStringResId);
				progressDialog.setMessage(getInfoString);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so the next request
						// creates a fresh one; once the fetch has ended, cancelling does nothing
						// here.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the share action always in the bar with its icon, or removes it. The refresh item is
	 * kept only when refreshNeeded, and a refresh start requested before the item existed is
	 * carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int menu_audio_list_options = R.menu.audio_list_options_menu;
		menuInflater.inflate(menu_audio_list_options, menu);
		if (shareActionEnabled) {
			int shareId = R.id.share;
			MenuItem item = menu.findItem(shareId);
			if (item != null) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsAction);
				if (item != null) {
					showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
					item.setShowAsAction(showAsAction);
					int resId = R.drawable.ic_share_black_24dp;
					item.setIcon(resId);
				}
			}
		} else {
			int id = R.id.share;
			menu.removeItem(id);
		}
		if (refreshNeeded) {
			int refreshId = R.id.refresh;
			refreshItem = menu.findItem(refreshId);
			if (refreshStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			int id = R.id.refresh;
			menu.removeItem(id);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		int contentAdId = R.id.contentAdLayout;
		LinearLayout contentAdLayout = (LinearLayout) findViewById(contentAdId);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running fetch and drops the pending item and service reference before teardown.
	 */
	@Override
	public void onDestroy() {
		AssetLoadTask infoTask = this.infoTask;
		if (infoTask != null) {
			infoTask.cancel(true);
			this.infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text comes from the service when a track is loaded (its now-playing text unless that
	 * is the placeholder, plus the address of a remote item), otherwise from the playlist's
	 * current row, and falls back to the accent label when empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				Intent intent;
				String nowPlaying = "";
				AudioService audioService = this.audioService;
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!trackTitle.equals(noTrack)) {
							String listeningTo = getString(R.string.listening_to, trackTitle);
							nowPlaying = listeningTo;
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				String defaultMessage;
				if (nowPlaying.length() != 0) {
					defaultMessage = nowPlaying;
				} else {
					Object[] args = {MivorioThemeColors.getLabel(this, accentColor)};
					int defaultMessageId = R.string.listening_to;
					defaultMessage = getString(defaultMessageId, args);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String text = Intent.EXTRA_TEXT;
				intent.putExtra(text, defaultMessage);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so the superclass is also called.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices apply only with a playlist; otherwise the superclass receives
				// them.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				AudioService service = this.audioService;
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first so refreshList can restore it when the expanded
				// playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// Shows the no-current-track message whatever the state.
				int resId = R.string.no_current_track;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row each time the screen leaves the front.
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Fills dialogs before they show. For 2 each field's row is shown when the field has text and
	 * hidden otherwise; for 3 the fetch for pendingItem is started, chosen by stream, asset or
	 * other item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				String message;
				boolean isStreamable;
				int resId;

				int VISIBLE = View.VISIBLE;
				int GONE = View.GONE;

				// are the track info view and the dialog parameters present?
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					// is the title view present?
					if (titleView != null) {
						// show the title
						if ((trackTitle == null) || (trackTitle.length() == 0)) {
							resId = R.string.track_has_no_title;
							message = getString(resId);
						} else {
							message = trackTitle;
						}
						titleView.setText(message);
					}

					// handle the artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// does the track have an artist?
					isStreamable = (trackArtist != null) && (trackArtist.length() > 0);
					if (isStreamable) {
						// show the artist information
						if (artistHeading != null) {
							artistHeading.setVisibility(VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(VISIBLE);
						}
						if (artistView != null) {
							message = trackArtist;
							artistView.setText(message);
							artistView.setVisibility(VISIBLE);
						}
					} else {
						// hide the artist info
						if (artistHeading != null) {
							artistHeading.setVisibility(GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(GONE);
						}
					}

					// handle the album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					// does the track have an album?
					isStreamable = (trackAlbum != null) && (trackAlbum.length() > 0);
					if (isStreamable) {
						// show the album information
						if (albumHeading != null) {
							albumHeading.setVisibility(VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(VISIBLE);
						}
						if (albumView != null) {
							message = trackAlbum;
							albumView.setText(message);
							albumView.setVisibility(VISIBLE);
						}
					} else {
						// hide the album info
						if (albumHeading != null) {
							albumHeading.setVisibility(GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(GONE);
						}
					}

					// handle the year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					// does the track have a year?
					isStreamable = (trackYear != null) && (trackYear.length() > 0);
					if (isStreamable) {
						// show the year information
						if (yearHeading != null) {
							yearHeading.setVisibility(VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(VISIBLE);
						}
						if (yearView != null) {
							message = trackYear;
							yearView.setText(message);
							yearView.setVisibility(VISIBLE);
						}
					} else {
						// hide the year info
						if (yearHeading != null) {
							yearHeading.setVisibility(GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(GONE);
						}
					}

					// handle the shoutcast metadata
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					// does the track have any shoutcast metadata?
					isStreamable = (trackShoutcast != null) && (trackShoutcast.length() > 0);
					if (isStreamable) {
						// show the metadata
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(VISIBLE);
						}
						if (shoutcastView != null) {
							message = trackShoutcast;
							shoutcastView.setText(message);
							shoutcastView.setVisibility(VISIBLE);
						}
					} else {
						// hide the shoutcast metadata
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(GONE);
						}
					}

					// handle the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					// does the track have a description?
					isStreamable = (trackDescription != null) && (trackDescription.length() > 0);
					if (isStreamable) {
						// show the description
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(VISIBLE);
						}
						if (descriptionView != null) {
							message = trackDescription;
							descriptionView.setText(message);
							descriptionView.setVisibility(VISIBLE);

							// scroll the view
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
					} else {
						// hide the description
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(GONE);
						}
					}
				}
				return;
			case 3:
				AudioItem requestedItem = this.pendingItem;
				// was the item provided?
				if (requestedItem != null) {
					// Yes, are we trying to get information about a live stream?
					if (requestedItem.source.isLiveStream()) {
						// Yes, does the address differ from the last one that failed?
						if (isNewHtml(requestedItem.uri)) {
							this.pendingItem = requestedItem;
							AssetLoadListener callback = new AssetLoadListener(this, requestedItem);
							StreamInfoTask loadTask = new StreamInfoTask(callback);
							this.infoTask = loadTask;
							loadTask.execute(new String[]{requestedItem.uri});
							return;
						}
						// No, show the information about the track
						LoadResult info = LoadResult.empty();
						showTrackInfo(requestedItem, info);
						return;
					}
					// No, this is a file song
					this.pendingItem = requestedItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, requestedItem);

					// Is this an asset or a remote file?
					if (requestedItem.isAsset()) {
						// Yes
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.infoTask = assetTask;
						try {
							String file = requestedItem.uri;
							// Asset path: the file name alone, or the playlist folder, a slash and
							// the file name when a folder is set.
							String folder = playlist != null ? playlist.folder : null;
							String filePath;
							if ((folder == null) || "".equals(folder)) {
								filePath = file;
							} else
								filePath = folder + "/" + file;

							// The descriptor is opened here, before the task starts, and handed to
							// it as its parameter.
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							AssetFileDescriptor[] params = {fd};
							assetTask.execute(params);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoFailure(this, requestedItem));
							}
							return;
						}
					}
					// No, assume it is a remote file
					FileInfoTask fileTask = new FileInfoTask(callback);
					this.infoTask = fileTask;
					String param = requestedItem.uri;
					final String[] params = {param};
					fileTask.execute(params);
					return;
				}
				// Without an item, the posted NoItemFailure closes the progress dialog and shows a
				// toast.
				if (mainHandler != null) {
					mainHandler.post(new NoItemFailure(this));
				}
		}
	}

	/**
	 * Ticks the submenu entries matching the current shuffle and repeat modes; a repeat mode other
	 * than ONE_TRACK or ALL_TRACKS ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the playlist shuffle mode checkbox
		int shuffleModeItemId = R.id.shuffle_mode;
		MenuItem item = menu.findItem(shuffleModeItemId);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		// Set the playlist repeat mode checkbox
		int repeatModeItemId = R.id.repeat_mode;
		item = menu.findItem(repeatModeItemId);
		if (item != null) {
			SubMenu repeatSubmenu = item.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeIdfor = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeIdfor = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeIdfor = R.id.repeat_mode_all;
						break;
				}
				MenuItem newItem = repeatSubmenu.findItem(repeatModeIdfor);
				if (newItem != null) {
					newItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage request: codes 1 to 3 map to RingtoneManager types and the row comes from
	 * pendingType; an empty result array sets nothing. Other codes go to the superclass, and the
	 * pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted = true;
		int index = -1;
		int type = -1;
		// determine which permission was requested
		requestCase:
		{
			switch (requestCode) {
				case 1:
					index = this.pendingType;
					type = RingtoneManager.TYPE_RINGTONE;
					// Ringtone
					break;
				case 2:
					index = this.pendingType;
					type = RingtoneManager.TYPE_NOTIFICATION;
					// Notification
					break;
				case 3:
					index = this.pendingType;
					type = RingtoneManager.TYPE_ALARM;
					// Alarm
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break requestCase;
			}
			if (grantResults.length > 0) {
				// if request is cancelled, the result arrays are empty.
				permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					setSystemSound(index, type);
				}
			}
		}
		pendingIndex = -1;
		pendingType = -1;
	}

	/**
	 * Coming back to an expandable list, the manager's stored status decides: EXPANDED expands
	 * again, SAVED reloads allowing one day of age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio361035_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores dialog, fetch and refresh state under the keys onCreate reads; the scroll offset is
	 * read from the view and written only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			int scrollViewId = R.id.scrollview;
			View view = trackInfoView.findViewById(scrollViewId);
			if (view != null) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent and player type 0 unless bound or already
	 * requested, binds the cache service, registers the three receivers on the local broadcast
	 * manager, and refreshes the controls from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Handle audio service events
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Handle ringtone events
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
	 * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
	 * and stops the refresh indicator.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The blinking starts again when the player service reconnects
		stopBlink();
		if ((playlistExpandable) && (!Audio361035_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregister for service broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primary swatch of -1 leaves the controls background alone; the secondary value goes to
	 * applyThemeColors, where -1 again selects theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondary);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to player broadcasts only while the service holds this playlist, so events about
	 * another playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
					// change the state of the buttons
					String stateText = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							SeekBar stoppedSeekBar = Audio361035.this.seekBar;
							if (stoppedSeekBar != null) {
								stoppedSeekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// A real title is blanked on stop, while the placeholder is kept.
							if (statusText != null) {
								String noTrack = getString(R.string.no_track);
								if (!statusText.equals(noTrack)) {
									setTrackTitle("");
								}
							}
							break;
						}
						case Playing: {
							// updateControls also restarts the once-a-second position poll.
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						case Preparing: {
							AudioService audioService = Audio361035.this.audioService;
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							SeekBar preparingSeekBar = Audio361035.this.seekBar;
							if (preparingSeekBar != null) {
								preparingSeekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						default:
							break;
					}
					// Rows are redrawn after every state change.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
					// update the seekbar position
					SeekBar seekBar = Audio361035.this.seekBar;
					if (seekBar != null) {
						int defaultPosition = 0;
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", defaultPosition);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						Audio361035.this.setCurrentTimeText(timeString);
					}
				} else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// update the track text view
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						// is the player stopped while a track title is still shown?
						if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
							if ((statusText != null)) {
								String noTrackText = getString(R.string.no_track);
								if (!statusText.equals(noTrackText)) {
									nowPlayingText = "";
								}
							}
						}
					} else {
						// Empty or missing text shows the placeholder.
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
					// An error replaces the title line with its message.
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ringtone set
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action)) {
				// error setting ringtone
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing file triggers expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistPlaying = false;
			// playlist was loaded?
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap: when the service has no playlist or holds the one
				// shown so far, the new object is handed to it further down.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					playlistPlaying = true;
				}
				// Modes are read before the swap and copied onto the new playlist, so loading does
				// not reset the stored shuffle and repeat choice.
				RepeatMode prevRepeatMode = getRepeatMode();
				ShuffleMode prevShuffleMode = getShuffleMode();
				// try to take the playlist
				Playlist loadedPlaylist = Audio361035_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back through the manager.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.loadState = 0;
					}
					updateControls();
					if ((audioService != null) && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the new playlist
				expandPlaylist();
			} else if ("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					playlistPlaying = true;
				}
				RepeatMode prevRepeatMode = getRepeatMode();
				ShuffleMode prevShuffleMode = getShuffleMode();
				// try to take the playlist
				Playlist loadedPlaylist = Audio361035_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Unlike a load, an expanded playlist is not saved here; expandPlaylist
					// already asked the manager to save after expanding.
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.loadState = 0;
					}
				}
				// stop the refresh indicator
				stopRefreshAnimation();
			} else if ("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.ERROR".equals(action)) {
				// error loading or saving the playlist
				String statusText = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
				String status = intent.getStringExtra(statusText);
				if (status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * In the background, brings cache entries into line with the playlist, the cache directory and
	 * the player, and reports whether anything changed so the list can be redrawn. It reads the
	 * owner's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio361035 owner;

		@Override
		protected final Object doInBackground(Object[] nothing) {
			boolean cacheChanged = false;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				boolean allowCaching = NetworkUtils.isCachingEnabled();
				boolean allowData = NetworkUtils.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// The player's item counts as active only when the service holds this
					// playlist; otherwise each row is compared against AudioItem.empty().
					AudioItem activeTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					String uri;
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// between items.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							uri = item.uri;
							boolean activeItem = item.isSameAs(activeTrack);
							// is the URI in the cache?
							if (owner.cacheService.contains(uri)) {
								boolean isKeeping;

								// Yes, get the cache item
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A file counts only while caching is allowed and the named file
								// exists in the cache directory; the same test decides DOWNLOADED
								// entries below.
								if (cacheItem.keep) {
									// this is keep type caching, so verify we have cache access
									isKeeping = (allowCaching && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists()));

									if (!isKeeping) {
										// this keep item cannot be honored, drop the keep flag
										owner.cacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// is this cache item available?
									isKeeping = (allowCaching && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists()));

									if (isKeeping) {
										// this is downloaded with an available offline copy, update the keep type caching
										owner.cacheService.setDownloaded(uri, true);
									} else {
										// this downloaded item cannot be honored, reset its state
										owner.cacheService.setState(uri, CacheState.NONE);
									}
									cacheChanged = true;
								}

								// Check the state of the cache item
								CacheState state = cacheItem.state;
								// The state here was read before the updates above, so an entry
								// just reset from DOWNLOADED is still judged by its old state;
								// queued entries are retried only while auto-download is enabled.
								if (allowData && (state == CacheState.QUEUED)) {
									// this is queued for download, so verify it is downloadable
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										// queue the item for download
										owner.cacheService.download(item.uri);
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									// playing or streaming, is it the active track?
									if (!samePlaylist || !activeItem) {
										// Change the state to stopped
										owner.cacheService.setState(uri, CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// Does the playlist match and is this item the current track?
							if (samePlaylist && activeItem) {
								// Change the cache service state to match the audio service state
								CacheState state;

								// A playing track is marked STREAMING or PLAYING according to the
								// service's streaming flag, a paused one PAUSED; other player
								// states leave the entry as it is.
								if (owner.audioService.isPlaying()) {
									state = owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
									owner.cacheService.setState(uri, state);
									cacheChanged = true;
								} else if (owner.audioService.isPaused()) {
									state = CacheState.PAUSED;
									owner.cacheService.setState(uri, state);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player only the keep and downloaded checks run.
					int size = owner.playlist.size();
					String uri;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							uri = item.uri;

							// is the URI in the cache?
							if (owner.cacheService.contains(uri)) {
								boolean isKeeping;

								// Yes, get the cache item
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.keep) {
									// this is keep type caching, so verify we have cache access
									isKeeping = ((allowCaching) && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists()));

									if (!isKeeping) {
										// this keep item cannot be honored, drop the keep flag
										owner.cacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// is this cache item available?
									isKeeping = ((allowCaching) && (owner.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists()));

									if (isKeeping) {
										// this is downloaded with an available offline copy, update the keep type caching
										owner.cacheService.setDownloaded(uri, true);
									} else {
										// this downloaded item cannot be honored, reset its state
										owner.cacheService.setState(uri, CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// Boxed so onPostExecute can read it from the raw AsyncTask result.
			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object cacheChanged) {
			// A cancelled run changes nothing on screen, even if entries were already updated.
			if (!isCancelled()) {
				if (((Boolean) cacheChanged).booleanValue()) {
					// the cache was changed, need to update the playlist view
					if (owner.recyclerView != null) {
						RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Track-info steps: a live stream's status figures, a track's tags, an asset that cannot be
	 * opened, and nothing to show.
	 */
	static final class AssetLoadListener implements AssetLoadCallback
	{
		final Audio361035 activity;
		final AudioItem item;

		AssetLoadListener(final Audio361035 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoadComplete(final AudioItem loadedItem, final LoadResult info, final Exception err) {
			// A failed status page keeps the stream's address, so it is not asked for again.
			if (err != null) {
				this.activity.lastHtml = this.item.uri;
			}
			// showTrackInfo runs with or without a result; a null result shows only the item
			// title.
			this.activity.showTrackInfo(this.item, info);
		}
	}

	static final class TrackInfoCallback implements AssetLoadCallback
	{
		final Audio361035 activity;
		final AudioItem item;

		TrackInfoCallback(final Audio361035 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoadComplete(final AudioItem trackInfo, final LoadResult info, final Exception err) {
			// Closes the progress dialog and resets the fetch state, then fills the dialog fields
			// from the loaded tags, or with blanks when none were read.
			this.activity.removeDialog(3);
			this.activity.clearTrackInfo();
			this.activity.trackTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackYear = trackInfo.year;
			}
			else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
			}
			this.activity.trackShoutcast = "";
			this.activity.trackDescription = this.item.description;
			this.activity.refreshTrackInfoViews();
			this.activity.showingTrackInfo = true;
			this.activity.prepareTrackInfoDialog();
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable
	{
		final Audio361035 activity;
		final AudioItem item;

		TrackInfoFailure(final Audio361035 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.clearTrackInfo();
			// Here the pending item is cleared before the fields are set, unlike in
			// TrackInfoCallback.
			this.activity.prepareTrackInfoDialog();
			this.activity.trackTitle = this.item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
			this.activity.trackShoutcast = "";
			this.activity.trackDescription = this.item.description;
			this.activity.refreshTrackInfoViews();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	static final class NoItemFailure implements Runnable
	{
		final Audio361035 activity;

		NoItemFailure(final Audio361035 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
