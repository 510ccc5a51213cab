/*
 * Runs a screen that lists a playlist of audio tracks and drives playback by sending Intents to
 * AudioService, which it also binds to so it can read the position, playback state and current
 * item. The playlist comes from one of two places. A plain list is built in onCreate from track
 * resource arrays. An expandable list is loaded, expanded and saved by
 * Audio361032_PlaylistManager, whose local broadcasts come back through PlaylistManagerReceiver
 * and replace the playlist field. AudioServiceReceiver turns player broadcasts into seek bar,
 * time, title and play/pause updates. onStart binds AudioService and AudioCacheService and
 * registers the receivers, and onStop undoes all of it, so every service-backed field may be null
 * outside that window. Context-menu actions set a track as a system sound after permission
 * prompts, share text, download or cache a track, and open a track info dialog filled by
 * background metadata tasks.
 */
package com.mivorio.dev722938.app819171;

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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is itself the adapter's click and context-menu listener and the OnClickListener for
 * the player buttons, so refreshPlaylistView and onCreate pass this for all of them.
 */
public class Audio361032 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator, View.OnClickListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once it has found refreshMenuItem. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; onCreate sets it only
	 * for playlists that can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be open; its OK and cancel handlers clear it,
	 * and it is saved so a recreated activity knows to restore the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The list this screen shows. PlaylistManagerReceiver replaces it on each load or expansion,
	 * and onServiceConnected replaces it with the service's own instance when both hold the same
	 * playlist, after which the two share one object.
	 */
	private Playlist playlist;
	private InfoLoader pendingSync;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; it stays null until
	 * the first bind completes, which is why every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created in onCreate; onStart registers and onStop unregisters all three receivers on it, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request code of a sound action waiting on a permission round trip (1 ringtone, 2
	 * notification, 3 alarm), or -1 when nothing waits.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index of that waiting action, since setAsSound stores trackIndex here; -1
	 * when nothing waits.
	 */
	private int pendingRingtoneType = -1;

	private int toolbarColor;
	private Toast toast = null;
	private String statusText;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls at its end. tintColor starts with the
	 * same value and is then derived from accentColor there.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * Becomes true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call already made, so onStart and playTrackAt do not bind twice before
	 * the connection arrives; onStop unbinds if either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Tracks the cache service binding so onStart binds it once and onStop unbinds it once.
	 */
	private boolean cacheBound;

	/**
	 * True when the track resources must be expanded by the playlist manager; the playlist then
	 * arrives by broadcast instead of being built in onCreate, and onStop and onRestart save or
	 * reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as refreshPlaylistView or onServiceConnected
	 * finds both a playlist and a bound service; both of them clear it.
	 */
	private boolean needsRefresh;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped by the blink runnable on each run, so the current-time text alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that same
	 * thread, where the dialogs and views are touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index taken from the launch Intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshPlaylistView or onServiceConnected first finds both the playlist and the service
	 * ready plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	/**
	 * Scroll offset and texts for the track info dialog. The metadata callbacks fill them,
	 * onPrepareDialog shows them, and onSaveInstanceState keeps them so a recreated dialog shows
	 * the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int themeId = -1;
	/**
	 * Item whose info the progress dialog (id 3) is loading. onPrepareDialog reads it to start the
	 * load, and it is saved as GettingTrackInfo so a recreated activity starts the load again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata load, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	AssetLoadTask metadataTask;
	/**
	 * Url of the last stream whose status page could not be read; isNewBadHtml skips a fresh load
	 * for that url. Volatile makes each write visible to reads on any thread, and the value is
	 * saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private static boolean hintShown = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be navigated
	 * to.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	/**
	 * Each run toggles the current-time view. blinkHandler.start is called when playback pauses on
	 * this playlist, and stopTimeBlink stops it on play, stop, prepare and onStop.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		}
	);

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361032_activity_title);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field,
	 * keeps the current shuffle and repeat modes, and is handed to the service. A missing saved
	 * playlist starts an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Playlist newPlaylist;

			if ("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// already holds this same one, so the new list may be handed over below.
				boolean playlistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the field is swapped, because getShuffleMode and
				// getRepeatMode can fall back to the current playlist's own modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The new list comes through a static holder on the manager, not through the
				// intent.
				newPlaylist = Audio361032_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run before refreshPlaylistView, which may start auto-play on the
					// service and expects the service to hold the matching list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Sends the list, now with the restored modes, to the manager's SAVE action.
					savePlaylist();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.loadState = 0;
					}

					refreshPlayerUi();

					// refreshPlayerUi does not start blinking, so a service that is already paused
					// on this playlist has its time blink started again here.
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null)
								blinkHandler.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored playlist exists, so a fresh one is built from the track
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, except that the playlist is not saved again
				// here because expandPlaylist already asks the manager to save after expanding.
				boolean playlistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Audio361032_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.loadState = 0;
					}
				}
				// The expansion has finished, whether or not a playlist came back, so the refresh
				// spinner stops.
				stopRefreshProgress();
			}
			else if (!"com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; for ERROR_EXPANDING the spinner
				// stops.
				String statusString = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hand a freshly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless the service is bound; a service that has no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not this.playlist, it is replaced only if it is the
				// same playlist as the new one, and then its current track is carried over. If
				// this.playlist is equal to it, the index step is skipped.
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Uses the service list's own index unless it is -1 or points at a track other
					// than the one playing. In that case the playing item is looked up in the new
					// list, first as an item and then by uri. Example: if index 4 holds a
					// different track and the playing one is at 2 in the new list, the index
					// becomes 2.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the list reports what the player is
				// doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.loadState = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a device reporting
	 * PHONE_TYPE_NONE returns false, which both hides the ringtone menu entry and refuses to set a
	 * ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so this returns
	 * true; from M on the user must allow it in the system settings screen.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel share one listener that switches on the button pressed; back or a touch
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request and the track, then offers the system screen that manages
	 * write-settings access for this package. The result comes back to onActivityResult with code
	 * 50; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Code 50 is the one onActivityResult checks for on return.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted, the remembered request
		// continues through setAsSound, which still has to check storage permission; otherwise the
		// pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setAsSound(pendingRequestCode, pendingRingtoneType);
			}
			else {
				pendingRequestCode = -1;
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
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. The work itself
	 * goes to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				// Live streams have no fixed file to use as a sound, so they are refused.
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Notification and alarm sounds are still allowed on a device without a phone
				// radio.
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Extra keys are the service's class name followed by a suffix.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(SetRingtoneService.class.getName().concat(".AUDIO_ITEM"), item);
				intent.putExtra(SetRingtoneService.class.getName().concat(".AUDIO_FOLDER"), playlist.folder);
				intent.putExtra(SetRingtoneService.class.getName().concat(".RINGTONE_TYPE"), ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second step after write-settings access. Without storage write permission it asks for it,
	 * first explaining with a dialog when the system says a rationale is due. With permission
	 * held, it maps the request code to a type (1 ringtone, 2 notification, 3 alarm) and sets the
	 * sound at once.
	 */
	private void setAsSound(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		// The permission request reuses the same request code, so onRequestPermissionsResult can
		// tell which sound type to finish.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio361032.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Any code other than 1, 2 or 3 does nothing here.
			switch (requestCode) {
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The immediate path finishes the request, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Finishes a storage permission request started in setAsSound. The track index comes from
	 * pendingRingtoneType, and a denied or empty result does nothing. The pending pair is cleared
	 * in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										  int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Each entry's group is its action code (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and its item id is the track position, which onContextItemSelected reads back. The header
	 * falls back to a generic title when the position holds no item.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio, matching the check in
			// setRingtoneFromTrack.
			if (this.ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		int index;

		// The item id is the track position set in onCreateItemContextMenu; -1 marks an item this
		// activity did not add.
		index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId()) {
		case 1: // ringtone
			// Sound actions go straight to setAsSound when system settings are writable, and
			// through the write-settings prompt first otherwise.
			if (this.ringtoneMenuEnabled) {
				if (canWriteSettings())
					setAsSound(1, index);
				else
					requestWriteSettings(1, index);
			}
			break;
		case 2: // notification
			if (this.notificationMenuEnabled) {
				if (canWriteSettings())
					setAsSound(2, index);
				else
					requestWriteSettings(2, index);
			}
			break;
		case 3: // alarm
			if (this.alarmMenuEnabled) {
				if (canWriteSettings())
					setAsSound(3, index);
				else
					requestWriteSettings(3, index);
			}
			break;
		case 4: // share
			if (this.shareMenuEnabled) {
				// Shares plain text describing the long-pressed track, which need not be the one
				// playing.
				Intent shareIntent = null;
				AudioItem sourceItem;
				String shareText;
				if (playlist != null) {
					sourceItem = playlist.getItem(index);
					if (sourceItem != null) {
						shareText = buildNowPlayingText(sourceItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, this.themeId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case 6: // track info
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(index);
				if (trackItem != null) {
					// The progress dialog (id 3) starts the metadata load in onPrepareDialog from
					// pendingItem, so pendingItem must be set before showDialog.
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			break;
		case 11: {// download, then play
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
					// Asks for a download and hands over a PendingIntent that, when sent, delivers
					// PLAY for this index to AudioService together with the playlist id, the
					// manager prefix, the title and a PendingIntent that reloads the saved
					// playlist. Each PendingIntent gets a fresh IdGenerator request code, so it is
					// not matched to an earlier one.
					int id = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX", Audio361032_PlaylistManager.getPreferenceKeyPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", title);
					Intent playlistLoadIntent = Audio361032_PlaylistManager.createLoadIntent(this, "Audio361032_playlist.json");
					playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
					PendingIntent pi = PendingIntent.getService(this, id, playIntent, 0);
					if (pi != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
						if (cacheService != null)
							cacheService.startDownload(trackItem.uri, false, true, pi);
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;
		// Caches without playing. When the cache service is not bound, the DOWNLOAD intent built
		// here is sent by the startService call after the switch.
		case 12: // cache
			if (this.playlist != null) {
				AudioItem cacheItem = this.playlist.getItem(index);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
					// Only downloadable tracks that are not live streams are cached, as in the
					// download-and-play case.
					if (cacheService != null)
						cacheService.download(cacheItem.uri);
					else {
						intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", cacheItem.uri);
						intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
					}
				}
			}
			break;
		// Cancels the track's download; this needs a bound cache service and has no intent
		// fallback.
		case 13: // remove from cache
			if (this.playlist != null && cacheService != null) {
				AudioItem cacheItem = this.playlist.getItem(index);
				if (cacheItem != null) {
					if (cacheService != null)
						cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		// Both codes play the long-pressed track exactly as a tap on the row does.
		case 14: // play
		case 15: // play
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // pause
			// Acts only when the long-pressed track is the service's current one in this same
			// playlist. Auto-advance is turned off, and the pause intent is sent after the switch.
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.loadState = 0;
				audioService.setAutoAdvance(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case 17: // stop
			if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.loadState = 0;
				audioService.setAutoAdvance(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		// A track that is playing here is also seeked to 0 in the player. In both paths the cache
		// service's stored position for the track's uri is reset when the service is bound, and
		// the list redraws only if something changed.
		case 18: { // reset position
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				boolean playingThisTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
				if (playingThisTrack) {
					audioService.loadState = 0;
					audioService.setAutoAdvance(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setPosition(playlist.uriAt(index), 0);
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setPosition(playlist.uriAt(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		break;
		// Deletes the cached copy, either directly or through a DELETE intent sent after the
		// switch.
		case 19: // delete
			if (this.playlist != null) {
				AudioItem cacheItem = this.playlist.getItem(index);
				if (cacheItem != null) {
					if (cacheService != null)
						cacheService.delete(cacheItem.uri);
					else {
						intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", cacheItem.uri);
					}
				}
			}
			break;
		default:
			handled = false;
			break;
		}

		// Sends the single intent that some cases above build instead of calling a service
		// directly.
		if (intent != null)
			startService(intent);

		// Groups handled above return true; the rest go to the base class.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * A saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * loadSavedShuffleMode already supplies SEQUENTIAL when nothing is stored, so the fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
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
	 * Same order as getShuffleMode: the saved preference, then the playlist, then the service,
	 * then OFF; the saved value defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * OFF draws the plain icon in the tint color; ALL_TRACKS draws the plain icon in the accent
	 * color, and ONE_TRACK the repeat-one icon in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
	 * under REPEAT_MODE so that getRepeatMode returns it from then on. An empty or null message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the new mode is stored before the toast shows.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL and unknown modes use the tint color; SHUFFLE only switches to the accent color
	 * and keeps whatever icon is shown.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Switching shuffle on reshuffles this playlist. Switching it off only changes the mode and
	 * does not restore any earlier order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;

			// The service's list is reshuffled only when hasSameOrder reports a different order
			// from this playlist, or when there is no local playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist))
						audioServicePlaylist.shuffle();
				}
				else
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs each time the menu opens, so the checked entries in the shuffle and repeat submenus
	 * always match the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				// With default placed before OFF, an unexpected mode checks the off entry.
				default:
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
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out the empty parts, then appends the uri for
	 * remote items; without a title the text is the uri alone. Example: title T, no artist, album
	 * B and year Y give "T (B, Y)". The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				title = trackTitle;

				final String metaArtist = item.artist;
				final String metaAlbum = item.album;
				final String metaYear = item.year;

				boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
				boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
				boolean hasYear = metaYear != null && metaYear.length() > 0;

				// The brackets are added only when at least one of artist, album or year is
				// non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += metaArtist;
						if (hasAlbum) {
							title += ", ";
							title += metaAlbum;
						}
						if (hasYear) {
							title += ", ";
							title += metaYear;
						}
					}
					else if (hasAlbum) {
						title += metaAlbum;
						if (hasYear) {
							title += ", ";
							title += metaYear;
						}
					}
					else if (hasYear) {
						title += metaYear;
					}

					title += ")";
				}

				// For a remote item the uri follows the title, separated by a space.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else {
				// An item with neither title nor uri leaves the text empty inside listening_to.
				String url = item.uri;
				if (url != null && url.length() > 0)
					title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Share is pinned as an action or removed, depending on shareOptionEnabled. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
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

		// refreshMenuItem is set only here, so startRefreshProgress and stopRefreshProgress work
		// on the current menu's item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The playlist reaches the manager through its static holder, not through the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.action.SAVE", null, this, Audio361032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361032_playlist.json");
		Audio361032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved file; maxAgeInMilliseconds is sent as MAX_AGE_MILLISECS.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.action.LOAD", null, this, Audio361032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361032_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Puts a playlist built from the expander's name, modes and class name into the manager's
	 * holder, then asks the manager to fill it from the four track resource arrays and save the
	 * result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361032_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio361032/playlist_6";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		Class<?> cls = getClass();
		expander.className = cls.getName();
		Audio361032_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361032_track_files);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361032_track_titles);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361032_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361032_track_types);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361032_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the receiver does not save the expanded list itself.
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the spinner by expanding the refresh action view; before the menu exists, it leaves
	 * startProgressWhenReady set for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	/**
	 * Clears the deferred flag too, so a menu created later does not start a spinner for work that
	 * has already ended.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361032));
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// A pending auto-play index wins over needsRefresh. Playback starts only if the
			// service is stopped, or paused on another playlist, so a track already playing or
			// paused here is not restarted; both flags are cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isForAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isForAudioService))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				needsRefresh = false;
			}
			else if (needsRefresh) {
				boolean isForAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isForAudioService))
					playTrackAt(0);
				needsRefresh = false;
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index current, then, if the adapter has an item there and the service is bound,
	 * hands the whole playlist to the service and sends PLAY with the index. With no bound service
	 * only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.loadState = 0;
			audioService.setAutoAdvance(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", position);

			// Start player service
			startService(intent);
			// Dropping the cached view makes the next setTrackTitle look the title view up again.
			trackTitleView = null;
			// If the bind is not yet complete, binding with the play intent leads to
			// onServiceConnected, which refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	/**
	 * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service's
	 * playlist is this one, so playback started from another playlist does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stateAsString;
			int position;
			String nowPlaying;
			String errorMessage;
			RecyclerView.Adapter adapter;

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
				stateAsString = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateAsString)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopTimeBlink();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// The seek bar is looked up again because onStop clears the field.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);

					stopTimeBlink();

					// If not showing "No tracks in playlist" then show blank in UI
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlayerUi();

					updatePlayPauseButtons(true);

					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null)
						blinkHandler.start();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row can show the new playback
				// state.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlayerUi sets from getDuration.
					position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// get now playing text
				nowPlaying = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
					// Stopped while a title is shown, keep it blank
					nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
				// error message
				errorMessage = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");

				// display error message
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Rebuilds the player strip from the service. When the service plays this playlist with a
	 * track loaded, the seek bar maximum is the duration and its progress the position, and -1
	 * from either shows as 0:00. Otherwise everything resets to the no_track state and the rows
	 * redraw.
	 */
	private void refreshPlayerUi() {
		int playing;
		int duration;
		boolean isForAudioService;
		RecyclerView.Adapter adapter;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar stays disabled unless the service is playing this playlist.
			isForAudioService = (audioService != null && isPlayingThisPlaylist());
			if (isForAudioService) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so
					// an error message set by the receiver is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Set elapsed time
					playing = audioService.getPosition();
					// -1 means the position is not known, and it is shown as 0:00.
					if (playing != -1) {
						seekBar.setProgress(playing);
						String nowPlayingText = TimeFormatter.format(playing);
						setCurrentTime(nowPlayingText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set total time
					duration = audioService.getDuration();
					if (duration != -1) {
						String totalPlayingText = TimeFormatter.format(duration);
						setTotalTime(totalPlayingText);
					}
					else {
						setTotalTime("0:00");
					}

					// Update progress bar every 1 second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek the player, and only when it is playing this
				// playlist; the time text follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// If change was user-initiated, adjust our UI
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With no service, or a service playing another list, the controls show an idle
				// player.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The single test used throughout: the service is bound, a playlist exists, and the service's
	 * list is the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setCurrentTime(String nowPlayingText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(nowPlayingText);
	}

	private void setTotalTime(String totalPlayingText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalPlayingText);
	}

	/**
	 * statusText mirrors the shown title. Other code compares it with no_track to tell a real
	 * title from the placeholder, and it is saved across recreation.
	 */
	private void setTrackTitle(String nowPlaying) {
		statusText = nowPlaying;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(nowPlaying);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing is true and the service holds this playlist; in every
		// other case play is shown.
		boolean isForAudioService = (playing && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isForAudioService)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isForAudioService)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The time stays visible after stopping, because the blink may have hidden it last.
	 */
	private void stopTimeBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Advances the seek bar and the time once a second. It stops posting itself when the service
	 * is gone, when the seek bar reference has been cleared by onStop, or when the service is no
	 * longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				String nowPlayingText = TimeFormatter.format(position);
				setCurrentTime(nowPlayingText);
			}
			else {
				// A -1 position is handed to setProgress, which clamps values below the minimum;
				// the time shows 0:00.
				seekBar.setProgress(position);
				String noTimeText = "0:00";
				setCurrentTime(noTimeText);
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * On connect it refreshes the UI, restarts the blink if the service is paused on this
	 * playlist, then reconciles the two playlists and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the audio service, get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null)
						blinkHandler.start();
				}
			}

			// Reconciling needs a playlist here; if the list arrives later,
			// PlaylistManagerReceiver hands it over instead.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist as its own.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.loadState = 0;
					audioService.setAutoAdvance(false);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.loadState = 0;
					audioService.setAutoAdvance(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}

				// Pending auto-play runs here when the service connects after the playlist is
				// already loaded.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last value, and bindRequested stays
			// set, so onStart does not issue a second bind.
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at the shared cache file, merges the
	 * Audio361032_cache.dat entries into it through mergeAndDelete, and starts CacheSyncTask to
	 * reconcile cache states with this playlist. With no playlist loaded yet the task finds
	 * nothing to do.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio361032_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio361032.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			if (pendingSync != null)
				pendingSync = null;
		}
	};

	/**
	 * Player buttons go through the service whenever one is bound; prev and next fall back to
	 * moving only this playlist's index when the service plays something else.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
		case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.loadState = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.prev: {
				// When the service is not playing this list, only the highlighted row moves;
				// nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_repeat: {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (getRepeatMode()) {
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
			break;
		case R.id.indicator_shuffle: {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
	}

	/**
	 * Shuffle entries apply their mode but report unhandled, so the item also reaches super.
	 * Repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		// Menu changes pass a null message, so unlike the indicator buttons they show no toast.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			// Prefers the service's now-playing text plus the uri of a remote item, then the
			// playlist's current item, then the theme label. The no_track placeholder is never
			// shared.
			String keyword = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					keyword = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (keyword.length() > 0)
						keyword += " ";
					keyword += currentItem.uri;
				}
			}
			else if (playlist != null  && playlist.getCurrentIndex() != -1) {
				keyword = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (keyword.length() == 0) {
				keyword = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, this.themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, keyword);
			startActivity(intent);
			break;
		case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case R.id.refresh:
			// The scroll row is saved first, so the expanded list can reopen at the same row.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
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
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Walks the playlist on a background thread and corrects each track's cache entry. Kept
	 * entries whose file is missing become not downloaded, DOWNLOADED entries are confirmed or
	 * reset to NONE, QUEUED entries start downloading when allowed, and PLAYING or STREAMING
	 * entries that are not the service's current track become STOPPED. The result tells
	 * onPostExecute whether the list must redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio361032 owner;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean needToRefreshAdapter = false;

			if (owner.playlist != null && owner.cacheService != null) {
				int cachedTrackCount;

				// When isCachingEnabled is false, isLocalFileAvailable is false for every entry,
				// so kept entries are marked not downloaded and DOWNLOADED entries are reset to
				// NONE.
				final boolean allowCacheOnMobileData = NetworkUtils.isCachingEnabled();
				final boolean allowQueueOnMobileData = NetworkUtils.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					final boolean doesPlaylistMatchAudioService =
						owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), and doesTrackMatchAudioService is only used alongside
					// doesPlaylistMatchAudioService.
					AudioItem audioServiceTrack = doesPlaylistMatchAudioService ?
						owner.audioService.getCurrentItem() : AudioItem.empty();

					boolean doesTrackMatchAudioService;

					// The size is read once; the loop also stops early when the task is cancelled.
					cachedTrackCount = owner.playlist.size();
					for (int i = 0; i < cachedTrackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String theUrl = item.uri;
							doesTrackMatchAudioService = item.isSameAs(audioServiceTrack);

							if (owner.cacheService.contains(theUrl)) {
								CacheItem ci = owner.cacheService.getItem(theUrl);
								// A kept entry only loses its downloaded mark here; it is never
								// set back to downloaded.
								if (ci.keep) {
									boolean isLocalFileAvailable = allowCacheOnMobileData && owner.isCachedFileAvailable(ci.fileName);

									if (!isLocalFileAvailable) {
										owner.cacheService.setDownloaded(theUrl, false);
										needToRefreshAdapter = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isLocalFileAvailable = allowCacheOnMobileData && owner.isCachedFileAvailable(ci.fileName);

									if (isLocalFileAvailable)
										owner.cacheService.setDownloaded(theUrl, true);
									else
										owner.cacheService.setState(theUrl, CacheItem.CacheState.NONE);
									needToRefreshAdapter = true;
								}

								final CacheItem.CacheState state = ci.state;
								// The queue and play-state checks read ci.state as fetched above,
								// after any setDownloaded or setState call made for this entry.
								if (allowQueueOnMobileData && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!doesPlaylistMatchAudioService || !doesTrackMatchAudioService)) {
									owner.cacheService.setState(theUrl, CacheItem.CacheState.STOPPED);
									needToRefreshAdapter = true;
								}
							}

							// The service's current track is always marked afterwards, whether or
							// not it was already in the cache: STREAMING or PLAYING while it
							// plays, PAUSED while paused.
							if (doesPlaylistMatchAudioService && doesTrackMatchAudioService) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(theUrl, CacheItem.CacheState.STREAMING);
										needToRefreshAdapter = true;
									}
									else {
										owner.cacheService.setState(theUrl, CacheItem.CacheState.PLAYING);
										needToRefreshAdapter = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(theUrl, CacheItem.CacheState.PAUSED);
									needToRefreshAdapter = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the file checks run; the queue and play-state
					// corrections need the service.
					cachedTrackCount = owner.playlist.size();
					for (int i = 0; i < cachedTrackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String theUrl = item.uri;
							if (owner.cacheService.contains(theUrl)) {
								CacheItem ci = owner.cacheService.getItem(theUrl);
								if (ci.keep) {
									if (allowCacheOnMobileData && owner.isCachedFileAvailable(ci.fileName))
										continue;
									owner.cacheService.setDownloaded(theUrl, false);
								}
								else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (allowCacheOnMobileData && owner.isCachedFileAvailable(ci.fileName))
										owner.cacheService.setDownloaded(theUrl, true);
									else
										owner.cacheService.setState(theUrl, CacheItem.CacheState.NONE);
								}
								needToRefreshAdapter = true;
							}
						}
					}
				}
			}

			return needToRefreshAdapter;
		}

		@Override
		protected final void onPostExecute(Boolean needToRefreshAdapter) {
			// Returns early if the task was cancelled, which onStop does.
			if (isCancelled())
				return;

			if (needToRefreshAdapter) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * A file counts as cached only if the cache service is bound, the name is non-empty and the
	 * file exists in the service's cache directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Retrieve SharedPreferences for this activity.
	 *
	 * @return	SharedPrefences object.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored; valueOf throws if the stored string names no
	 * constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return mode;
	}

	/**
	 * Returns OFF when nothing is stored; valueOf throws if the stored string names no constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return mode;
	}

	private void restoreScrollPosition() {
		// getPreferences is the activity's own file, separate from the one getPrefs opens, and
		// listIndex defaults to row 0.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is fully visible. playerState and
			// currentTrack are saved alongside it when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * Display a toast message.
	 *
	 * @param message	Message to display.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Instantiate toast if not there already
			if (this.toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			// make sure it worked and show the toast
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Saves the dialog state, the loading item and the refresh flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// Saved even when null; onCreate reads it back from the same key.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open; onPrepareDialog
		// restores it.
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

		// Keeps the deferred spinner request, so a recreated menu can start the spinner for work
		// still running.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists it follows what the manager last finished: EXPANDED leads to a new
	 * expansion, SAVED to a load with a one-day age limit (24 * 60 * 60 * 1000 = 86,400,000 ms).
	 * Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio361032_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The value is read on each start; nothing else in this class reads it.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service if not already bound
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without a start intent, so it lives only as long as the
		// binding.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Before the bind completes, audioService is null here, so this shows the idle player
		// state until onServiceConnected refreshes it again.
		refreshPlayerUi();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here rather than in onStop records the row before any recreation.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop() {	// Stop when we are no longer visible
		super.onStop();
		// The blinking starts again when the player service reconnects
		stopTimeBlink();
		// Saves the expandable playlist unless the manager is already saving it.
		if (playlistExpandable && !Audio361032_PlaylistManager.isSaving(this))
			savePlaylist();

		// The sync task reads this activity's fields, so it is cancelled before the services are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindRequested) {
			// Unbinds even if only a bind request is pending, so a connection that has not arrived
			// yet is released too.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {	// Activity is killed
		// Stops any running metadata load so its callback does not open a dialog on this activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control strip, wires the buttons, restores the dialog state, then picks the
	 * playlist source. When the manager is idle, an expandable list is loaded through it and a
	 * plain list is built from resources at once. When the manager is busy, only the flags and the
	 * spinner are set and the list arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio361032_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already declares.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// themeId starts at -1, so the default theme is used; it supplies the label the share
		// fallbacks show.
		if (themeId == -1)
			themeId = MivorioThemeColors.getDefault(this);

		boolean gettingTrackInfo;
		// A restored pendingItem counts as a track info load in progress even when the dialog
		// itself was not showing.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// A screen made again, as after a turn, does not play the launch's track again.
		if (intent != null && savedInstanceState == null) {
			// Read only on a first launch, so a recreated activity does not start the launch's
			// track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;
		// Only when no load is running does this choose between loading through the manager and
		// building from resources.
		if (!Audio361032_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361032_track_types, R.array.Audio361032_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Loads with a one-day age limit normally, and with 0 when a track info dialog or
				// its load is being restored.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			}
			else {
				// A plain list is built at once from the four track resource arrays and needs no
				// manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio361032/playlist_6";
				expander = expander.fromResources(this,
						R.array.Audio361032_track_files,
						R.array.Audio361032_track_titles,
						R.array.Audio361032_track_descriptions,
						R.array.Audio361032_track_types
					);

				expander.creationMode = Playlist.CreationMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				Class<?> cls = getClass();
				expander.className = cls.getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On recreation the flags restored from the bundle are kept; only a first launch
			// computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361032_track_types, R.array.Audio361032_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running gets its spinner back.
			if (Audio361032_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();
		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A -1 body color leaves the controls' background unchanged; the title color goes to
	 * applyThemeColors, where -1 means the toolbar theme's primary color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int precalculatedSwatchColorPatchBodyTextColor, int swatchColorPatchTitleTextColor) {
		if (precalculatedSwatchColorPatchBodyTextColor != -1) {
			this.toolbarColor = precalculatedSwatchColorPatchBodyTextColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(swatchColorPatchTitleTextColor);
	}

	/**
	 * The accent colors play, pause, prev, next, the title and both time texts; the tint, derived
	 * from the theme's secondary color and the accent, colors the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
		}
		else
			accentColor = titleTextColor;

		// The tint stays equal to the accent when the theme attribute resolves to 0.
		tintColor = accentColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Each id's dialog is created once and reused until removeDialog. Id 2 keeps its inflated view
	 * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; id 3 is the
	 * indeterminate progress shown during a metadata load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: { // track info
			// A new view is inflated only when the dialog is created again, that is after
			// removeDialog or recreation.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Audio361032.this.showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio361032.this.showingTrackInfo = false;
						}
					}
				);

			dialog = builder.create();
		} break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the load, forgets the item and removes the dialog, so the next
			// showDialog builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio361032.this.metadataTask != null) {
							Audio361032.this.metadataTask.cancel(true);
							Audio361032.this.metadataTask = null;
							Audio361032.this.pendingItem = null;
							removeDialog(3);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the sections from the trackInfo fields; for id 3
	 * it starts a new metadata load, including after recreation when pendingItem was restored.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section's heading, divider and text show only when its text is non-empty; the
			// title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}

				TextView artistTextView;
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				TextView albumTextView;
				View albumHeadingView= trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				TextView yearTextView;
				View yearHeadingView= trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				TextView shoutcastTextView;
				View shoutcastHeadingView= trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				TextView descriptionTextView;
				View descriptionHeadingView= trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the restored
							// offset can be applied.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// With no item, a posted TrackInfoUnavailable closes the progress and shows a toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream loads its status page unless its url is the last one recorded as
				// failing, in which case the plain info shows at once.
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask loadTask = new StreamInfoTask(new StreamInfoCallback(this, item));
						this.metadataTask = loadTask;
						loadTask.execute(item.uri);
					}
					else
						showTrackInfo(item, LoadResult.empty());
				}
				else {
					pendingItem = item;

					TrackTagsCallback loader = new TrackTagsCallback(this, item);

					// Assets are opened through the AssetManager as file descriptors; any other
					// uri is handed to FileInfoTask as it is.
					if (item.isAsset()) {
						AssetInfoTask aTask = new AssetInfoTask(loader);
						metadataTask = aTask;
						try {
							String from = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path gets the playlist folder in front when one is set;
							// for example, folder a and uri b.mp3 give a/b.mp3.
							if (folder != null && !"".equals(folder))
								from = folder + '/' + from;

							aTask.execute(getAssets().openFd(from));
						} catch (IOException e) {
							// If the asset cannot be opened the load is dropped and the item is shown
							// without tags on the next loop pass.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					}
					else {
						FileInfoTask fTask = new FileInfoTask(loader);
						metadataTask = fTask;
						fTask.execute(item.uri);
					}
				}
			}
			else {
				// Posting lets onPrepareDialog return before the dialog is removed.
				if (handler != null) {
					handler.post(new TrackInfoUnavailable(this));
				}
			}
		}
	}

	/**
	 * Ends a track info load: no task runs and no item waits for its info any more.
	 */
	private void resetTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	private void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null url or for the url last recorded as failing.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Clears the load state at once and posts the dialog work to the handler, so it runs on the
	 * thread that created the activity. With figures, the title gains the stream's song title
	 * after a blank line, and the status text lists online state, listeners, peak, maximum and
	 * bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						Audio361032.this.removeDialog(3);
						String textLineBreak = System.getProperty("line.separator");

						String description = "";
						// LoadResult.empty() is compared by identity and means no figures, so only
						// the title and description are shown.
						if (info != null && info != LoadResult.empty()) {
							if (info.getSongTitle().length() > 0)
								trackInfoTitle = item.title + textLineBreak + textLineBreak + info.getSongTitle();
							else
								trackInfoTitle = item.title;
							// A status of 0 is shown as offline; any other value as online.
							int resourceId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
							description = getString(resourceId) + textLineBreak;
							description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + textLineBreak;
							description += getString(R.string.metadata_peak_listeners, info.peakListeners) + textLineBreak;
							description += getString(R.string.metadata_max_listeners, info.maxListeners) + textLineBreak;
							description += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = description;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						// A new dialog always opens at the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Audio361032.this.showDialog(2);

						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	// Track info callbacks

	static final class StreamInfoCallback
		implements AssetLoadCallback
	{

		// A status page that could not be read counts as page -1 for the stream's url; the item is
		// then shown without figures.
		@Override
		public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err)
		{
			// A failed load records the stream's url as bad through page -1, and the info is still
			// shown with whatever result came back.
			if(err != null)
				onPageResult(item.uri, -1);
			owner.showTrackInfo(item, result);
		}

		/**
		 * Pages -3 and -1 record the url as failing, so isNewBadHtml skips reloading it until
		 * another url fails.
		 */
		public final void onPageResult(String html, int page)
		{
			if(page == -3 || page == -1)
				owner.lastBadHtml = html;
		}

		final Audio361032 owner;
		final AudioItem item;

		StreamInfoCallback(Audio361032 audio, AudioItem audioitem)
		{
			owner = audio;
			item = audioitem;
		}
	}

	static final class TrackTagsCallback
		implements AssetLoadCallback
	{

		/**
		 * Title and description always come from the list item; artist, album and year come from
		 * the loaded tags and stay empty when none were loaded.
		 */
		@Override
		public final void onLoadComplete(AudioItem ti, LoadResult info, Exception err)
		{
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			// The stream status section is cleared because a file or asset track has none.
			if(ti != null)
			{
				owner.trackInfoArtist = ti.artist;
				owner.trackInfoAlbum = ti.album;
				owner.trackInfoYear = ti.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio361032 owner;
		final AudioItem item;

		TrackTagsCallback(Audio361032 audio, AudioItem audioitem)
		{
			owner = audio;
			item = audioitem;
		}
	}

	static final class TrackInfoFallback
		implements Runnable
	{

		/**
		 * Shows the info dialog with only the list item's title and description, for an asset that
		 * could not be opened.
		 */
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio361032 owner;
		final AudioItem item;

		TrackInfoFallback(Audio361032 audio, AudioItem audioitem)
		{
			owner = audio;
			item = audioitem;
		}
	}

	static final class TrackInfoUnavailable
		implements Runnable
	{

		/**
		 * Closes the progress dialog and tells the user no info is available.
		 */
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio361032 owner;

		TrackInfoUnavailable(Audio361032 audio)
		{
			owner = audio;
		}
	}
}
