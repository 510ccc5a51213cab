/*
 * Shows a fixed list of audio tracks and drives a bound playback service and a bound cache service
 * from it. On start it binds both services and registers three local broadcast receivers; playback
 * state, position and title changes and playlist load or expansion results come back through those
 * receivers and update the seek bar, play/pause buttons, title and list. The playlist is either
 * built straight from resource arrays or loaded and expanded by a separate playlist manager
 * service, which hands the result over through a static current playlist. Shuffle and repeat modes
 * are kept in shared preferences and copied into both the screen's playlist and the service's
 * playlist. Long-pressing a track offers setting it as a ringtone, notification or alarm sound
 * after permission checks, sharing, download actions, or a track info dialog filled by background
 * tasks.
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

public class Audio361021 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
  private static boolean initialized = true;
  /**
   * Shared helper whose only use is isParentReachable, which asks it whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several handlers
   * compare it with the no-track string to decide whether to replace or clear the title, and it is
   * saved and restored across recreation.
   */
  private String statusText;
  /**
   * Stays -1 until onCreate fills in the theme helper's default; its label becomes the fallback
   * share text when a track yields none.
   */
  int themeId = -1;
  /**
   * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 when nothing
   * waits. The same number is used as the permission request code, so onRequestPermissionsResult
   * can map the grant back to a sound type.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist position that goes with pendingPermissionType; both fields are reset to -1 together
   * whenever a request ends or is refused.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Starting tints for the controls; applyThemeColors overwrites both once theme colors are known.
   * accentColor marks active controls and dimColor inactive ones.
   */
  private int accentColor = 0xdfffffff;
  private int dimColor = 0xdfffffff;
  /**
   * True only between onServiceConnected and a disconnect or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
   * before the connection callback arrives; onStop unbinds when either flag is set.
   */
  private boolean bindPending = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;
  private boolean titleBlinkVisible = false;   //to start with, it will toggle
  /**
   * Running reconciliation task started each time the cache service connects; onStop cancels it so
   * the loop in doInBackground stops early.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Created with the activity, so work posted here runs on the main thread; track info results use
   * it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launch intent, or -1. It is used once, by whichever of
   * onServiceConnected or refreshPlaylistView gets to it first, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
   * replays it once the refresh item is found.
   */
  private boolean progressPending;
  /**
   * When true, the first track is played once the service and playlist are both ready;
   * autoPlayTrack takes precedence over it.
   */
  private boolean reloadPending;
  /**
   * Decides whether the refresh item stays in the options menu.
   */
  private boolean refreshNeeded;
  /**
   * Whether the track resources need expanding through the playlist manager; onRestart and onStop
   * check it before reloading or saving.
   */
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  /**
   * True while the track info dialog (id 2) is meant to be on screen; its OK and cancel handlers
   * clear it and it survives recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Only ever cleared, when the cache service disconnects.
   */
  private InfoLoader pendingDialogState;
  /**
   * Links the activity to the playback service; on connect it shares the playlist and applies any
   * pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder carries a reference to the service instance, which is cast to AudioService
      // here.
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      // The service may already be paused on this playlist when the activity binds. Starting the
      // blink here makes the time label blink for a paused track, since updatePlaybackUi above
      // leaves it steady.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // An empty service gets this screen's playlist; a service already on the same playlist has
      // its instance adopted, so the adapter and the service work on one object with one current
      // index and order.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.loadState = 0;
          // Auto advance is turned off whenever this screen hands over or adopts a playlist.
          audioService.setAutoAdvance(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.loadState = 0;
          audioService.setAutoAdvance(false);
          AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        // A launch track wins over a pending reload, and playing either one clears both requests.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          reloadPending = false;
        }
        else if (reloadPending) {
          playTrackAt(0);
          reloadPending = false;
        }
      }

      // Icons are redrawn now that getShuffleMode and getRepeatMode can fall back to the service's
      // values.
      setShuffleModeIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Links the activity to the cache service; each connection starts a fresh CacheSyncTask to match
   * the list's entries with the cache.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheServiceBound = true;
      // The cache file is set and merged before the sync task starts, so the task reads entries
      // from the chosen file.
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio361021_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio361021.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Dropped with the connection so nothing tied to the old service instance is kept.
      pendingDialogState = null;
    }
  };
  /**
   * Each tick applies the current flag and then flips it, so starting from false the first tick
   * hides the time label, the second shows it, and so on; stopTitleBlink leaves it shown.
   */
  private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Saved scroll offset of the track info dialog, restored by a post in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text fields shown by the track info dialog. showTrackInfo or the load listeners fill them
   * before showDialog(2), and they are saved in onSaveInstanceState so the dialog can be rebuilt
   * after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), because onPrepareDialog for
   * the progress dialog reads it to choose the loader.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info loader, kept so cancelling the progress dialog or destroying the activity can
   * stop it.
   */
  AssetLoadTask trackInfoTask;
  /**
   * Updates the seek bar and time label from the service and posts itself again one second later
   * only while the service is playing, so the updates stop on their own after pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int position;

      if (audioService != null) {
        if (seekBar == null) {
          return;
        }

        position = audioService.getPosition();
        // The service reports -1 when it has no position, and the label then reads 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Uri of the last live stream whose status page failed. onPrepareDialog does not start another
   * fetch for that same uri, and the value is saved under LastBad7Html. It is volatile because
   * load listeners write it.
   */
  volatile String lastErrorHtml;
  /**
   * Checks every list entry against the cache in the background and marks stale states. It returns
   * true when any entry changed, and onPostExecute then refreshes the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio361021 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean result = false;
      // Without a playlist or a bound cache service there is nothing to check, and the result
      // stays false.
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }
      else {
        boolean cachingAllowed = NetworkUtils.isCachingEnabled();
        boolean queueingAllowed = NetworkUtils.isAutoDownloadEnabled();
        // With the playback service bound, playback states are also reconciled; the else branch
        // runs only the file checks.
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, an empty item is used, so no track here
          // matches as current.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          boolean updateAdapter = false;
          // isCancelled is checked on every pass so a cancel from onStop ends the loop between
          // items.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              boolean fileAvailable = false;
              // A kept entry whose file is missing, or for which caching is off, is marked as not
              // downloaded.
              if (cacheItem.keep) {
                fileAvailable = cachingAllowed && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                if (!fileAvailable) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  updateAdapter = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                fileAvailable = cachingAllowed && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                if (fileAvailable) {
                  activity.audioCacheService.setDownloaded(uri, true);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                updateAdapter = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued entries start downloading only when auto download is enabled and the item
              // is downloadable and not a live stream.
              if (queueingAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.source.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!playingThisPlaylist || !isCurrent) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  updateAdapter = true;
                }
              }
            }
            // The current item's cache state is set from the service whether or not the cache
            // already held an entry for it: STREAMING or PLAYING while playing, PAUSED while
            // paused.
            if (playingThisPlaylist && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                updateAdapter = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                updateAdapter = true;
              }
            }
          }
          result = updateAdapter;
        }
        else {
          int trackCount = activity.playlist.size();
          boolean updateAdapter = false;
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              boolean fileAvailable;
              if (cacheItem.keep) {
                fileAvailable = cachingAllowed && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                if (!fileAvailable) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  updateAdapter = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                fileAvailable = cachingAllowed && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                if (fileAvailable) {
                  activity.audioCacheService.setDownloaded(uri, true);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                updateAdapter = true;
              }
            }
          }
          result = updateAdapter;
        }
      }
      return result;
    }

    @Override
    protected final void onPostExecute(Object objResult) {
      // The background result is a Boolean; nothing is refreshed after a cancel or when no entry
      // changed.
      Boolean result = (Boolean) objResult;
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Publishes the playlist through the manager's static setter before starting the SAVE action, so
   * the manager finds it when the intent arrives.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.action.SAVE", null,
        this, Audio361021_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361021_playlist.json");
    Audio361021_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The time blinks only while paused: this stops the blink and leaves the time shown.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Plays the tapped row; negative positions, which carry no row, are ignored.
   */
  @Override
  public void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Each entry's group id names the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, which
   * onContextItemSelected reads back.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        String info = getString(R.string.audio_context_menu_track_info);
        menu.add(6, position, 0, info);

      }
      else {
        // A null item still gets the sound and share entries under a generic header, but no info
        // entry.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the flag and a device with telephony.
      if (ringtoneAllowed && isPhoneAvailable()) {
        String ringtone = getString(R.string.audio_context_menu_ringtone);
        menu.add(1, position, 0, ringtone);
      }
      if (notificationAllowed) {
        String notification = getString(R.string.audio_context_menu_notification_sound);
        menu.add(2, position, 0, notification);
      }
      if (alarmAllowed) {
        String alarm = getString(R.string.audio_context_menu_alarm_sound);
        menu.add(3, position, 0, alarm);
      }
      if (shareAllowed) {
        String title = getString(R.string.audio_context_menu_share);
        menu.add(4, position, 0, title);
      }
    }
  }

  /**
   * Drops the track-info request in flight, as showTrackInfo does first.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Lets the listeners open the next dialog scrolled to the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * True for a non-null value that differs from the last failed one; with lastErrorHtml "a", the
   * input "b" gives true, "a" gives false and null gives false.
   */
  private boolean hasNewBadHtml(String html) {
    return html != null && !html.equals(lastErrorHtml);
  }

  /**
   * Clears the request in flight and, on the main thread, closes the progress dialog, fills the
   * dialog fields for a live stream and shows the track info dialog.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfo;
          // LoadResult.empty() is compared by reference, so any other result object counts as real
          // stream data.
          if (info != null && info != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title the heading reads the item title, a blank line, then the song
            // title; otherwise it is the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            StringBuilder shoutcastTextBuilder = new StringBuilder();
            // A non-zero status shows as online, zero as offline, followed by listener counts and
            // bitrate, one per line.
            shoutcastTextBuilder.append(getString(
                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
                .append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastInfo = shoutcastTextBuilder.toString();
          }
          else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }
          trackInfoShoutcast = shoutcastInfo;
          // Stream results carry no tags, so artist, album and year are blanked and their sections
          // hide.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets a track as a sound once storage write permission is held. The request is recorded first;
   * with permission it runs at once and is cleared, without it a rationale dialog or a direct
   * permission request follows, with the sound type as request code.
   */
  private void prepareSoundSetting(int what, int trackIndex) {
    pendingPermissionType = what;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (what) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio361021.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from the field when the button is pressed, so it
                    // matches the type recorded above.
                    ActivityCompat.requestPermissions(Audio361021.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            what);
      }
    }
  }

  /**
   * SHUFFLE only re-tints the current icon with the accent color; SEQUENTIAL restores the plain
   * shuffle icon and dims it.
   */
  private void setShuffleModeIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing the largest age in milliseconds it
   * may have; onCreate and onRestart pass 86400000 ms, which is 24 hours.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.action.LOAD", null,
        this, Audio361021_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361021_playlist.json");
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Applies a shuffle mode to both the screen's playlist and the service's, redraws the icon,
   * stores it under PLAYLIST_MODE and shows the toast when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when its order differs from the screen's list, so a
      // list both sides share is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    setShuffleModeIcon(mode);
    SharedPreferences sp = getPlayerPrefs();
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode reads the new value.
        edit.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * ALL_TRACKS and ONE_TRACK use the accent color with their own icons; OFF and anything else show
   * the plain repeat icon dimmed.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This filter replaces the one set just above, so the accent color is what shows.
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist, redraws the icon, stores it under
   * REPEAT_MODE and shows the toast when one is given; menu calls pass null to skip it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences sp = getPlayerPrefs();
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Both buttons go to the same listener, which tells them apart by the button argument; the
   * cancel listener covers back presses and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog dialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /**
   * Exactly one of play and pause is visible; playing counts only while the service is on this
   * playlist, so another screen's playback shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Records the pending sound request and offers the system screen for changing system settings.
   * It opens with request code 50, where onActivityResult picks the request up again.
   */
  private void showWriteSettingsDialog(int what, int trackIndex) {
    pendingPermissionType = what;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri makes the settings screen open on this app's own entry.
                intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Hands the newly loaded playlist to the audio service, keeping its current track and state
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing when the service is unbound or no list is given; a service without a playlist
    // just receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service holds a different object, it must be the same playlist by identity, and
        // the current track's index is then found again in the new list.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A service playing another playlist is left alone, so playback started from another
            // screen keeps its list.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points at the service's current
          // item; otherwise the item is searched in the new list, first as an item and then by
          // uri. For example, a current track moved from slot 3 to slot 5 is found at 5 by the
          // search.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the new list reports what the service is doing.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.loadState = 0;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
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
   * Picks the accent from a toolbar swatch, or from the toolbar theme when the swatch is -1,
   * derives the dim color from the theme, and tints the player controls. If neither source exists,
   * the accent keeps its previous value.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor != -1) {
      accentColor = swatchColor;
    }
    else {
      int tTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (tTheme != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tTheme));
      }
    }
    // The dim color starts equal to the accent and only differs when a toolbar theme gives a
    // secondary color.
    dimColor = accentColor;
    int tTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (tTheme != 0) {
      dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tTheme), accentColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(accentColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    time = (TextView) findViewById(R.id.time_total);
    if (time != null) {
      time.setTextColor(accentColor);
    }
  }

  /**
   * Checks each precondition in turn and shows a long toast for the first one that fails: storage
   * mounted, a playlist, a valid index, not a live stream, and a phone for ringtones. When all
   * pass, it starts the service that sets the sound, with the item, its folder and the sound type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem selected = null;
        if (playlist.isValidIndex(trackIndex)) {
          selected = playlist.getItem(trackIndex);
        }
        if (selected != null) {
          if (selected.source.isLiveStream()) {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm.
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                .show();
          }
          else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", selected);
            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * The view is looked up once and then cached in totalTimeView.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Marks the index current, hands the playlist to the service and asks it to play that index.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item comes from the adapter; with no adapter or no item the method returns after the
    // current index has already been changed.
    AudioListAdapter playlistAdapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.loadState = 0;
      audioService.setAutoAdvance(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so the next setTrackTitle looks the title view up again.
      titleView = null;
      // Without a connection the play intent is also used to bind; onServiceConnected then
      // refreshes the screen.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Turns local broadcasts from the playback service into screen updates. Everything is ignored
   * unless the service is on this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      AudioService.PlaybackState playbackState;
      int seekPosition;

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
        intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no PlaybackState.
        playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          // Preparing already shows the pause button and resets the progress to 0:00 before the
          // track has loaded.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused is the only state that starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // A stopped player blanks the title unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change refreshes the list so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          seekPosition = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
        if (newText == null || newText.length() == 0) {
          newText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newText = "";
          }
        }
        setTrackTitle(newText);
      }
      else if ("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles replies from the playlist manager; after a load or expansion the manager's static
   * playlist becomes the screen's playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      Playlist tempList;
      boolean wasPlaying;
      if ("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured against the old playlist before it is replaced, so it tells whether the service
        // was on this screen's list or had none.
        wasPlaying = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        tempList = Audio361021_PlaylistManager.getCurrentPlaylist();
        if (tempList != null) {
          playlist = tempList;
          // Modes from preferences replace whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          setShuffleModeIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is saved again right away.
          savePlaylist();
          // A service that was on the old list, or had none, receives the replacement so both
          // sides use the same object.
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.loadState = 0;
          }
          updatePlaybackUi();
          // A paused service on this list restarts the blink, since updatePlaybackUi leaves the
          // time steady.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old saved list is rebuilt by expanding the resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        wasPlaying = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        tempList = Audio361021_PlaylistManager.getCurrentPlaylist();
        if (tempList != null) {
          playlist = tempList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          setShuffleModeIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Same hand-over as after a load, but without saving, since the expand intent already
          // asks the manager to save.
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.loadState = 0;
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
          }
        }
      }
    }
  }

  /**
   * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is not the per-activity file used
   * for the list position.
   */
  private SharedPreferences getPlayerPrefs() {
    return getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Evaluates to "audio_event": "Audio" lowercased plus the suffix.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }
    return getString(nameId);
  }

  /**
   * statusText is updated even when no title view is found, so later comparisons see the intended
   * text.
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
   * Publishes an empty playlist, with this screen's name, modes and class, through the manager's
   * static setter, then asks the manager to fill it from the track resource arrays and save it to
   * the JSON file. The spinner shows until an expanded or error reply arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio361021_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio361021/playlist_2";
    expander.creationMode = Playlist.CreationMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio361021_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio361021_track_files);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio361021_track_titles);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio361021_track_descriptions);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio361021_track_types);
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361021_playlist.json");
    intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on first use or hands it the current playlist, restores the scroll
   * position, then applies a pending autoplay or reload.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter  = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361021);
      recyclerView.setAdapter(adapter);
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
      // Autoplay happens only when the service is stopped, or paused on another list; if the
      // service is paused on this list, the request is still dropped.
      if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (reloadPending) {
      boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
        playTrackAt(0);
      }
    }
    else {
      // With neither request pending, reloadPending is left untouched.
      return;
    }

    reloadPending = false;
  }

  /**
   * The stored preference wins. The playlist and then the service are used only when no
   * preferences object is returned, and OFF is the last resort.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = readRepeatPref();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      }
      else if (audioService != null) {
        result = audioService.getRepeatMode();
      }
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }


  /**
   * Same order as getRepeatMode, ending with SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = readShufflePref();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }


  private Playlist.RepeatMode readRepeatPref() {
    Playlist.RepeatMode result = null;
    SharedPreferences pref = getPlayerPrefs();
    if (pref != null) {
      // valueOf throws if the stored text is not a RepeatMode name; an absent key reads as OFF.
      result = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return result;
  }


  private Playlist.ShuffleMode readShufflePref() {
    Playlist.ShuffleMode result = null;
    SharedPreferences pref = getPlayerPrefs();
    if (pref != null) {
      // An absent key reads as SEQUENTIAL; any other stored text must be a ShuffleMode name or
      // valueOf throws.
      result = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  /**
   * Reads the per-activity preferences file, so the saved position belongs to this screen;
   * position 0 is used when none is stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and it is saved as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", index);
          if (playlist != null) {
            // Player state and current track are stored next to the list position.
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Also looks up the seek bar if it was dropped in onStop.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True only when both sides exist and the playlists match, so null service or playlist means
   * another owner.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 apps need no runtime grant to write system settings, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean isPhoneAvailable() {
    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh action view shows progress; without a menu item yet, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Redraws the player controls from the service: a disabled, reset bar and the no-track title
   * when the service is on another list, otherwise duration, position, time labels and the seek
   * listener.
   */
  private void updatePlaybackUi() {
    int seekPosition;
    int duration;
    // The seek bar is looked up on every call because onStop drops the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // The list is refreshed so no row keeps a playing mark from this screen.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);
    if (audioService.isTrackLoaded()) {
      seekBar.setMax(audioService.getDuration());
      // The title is replaced only when it shows no-track or was never set, so an error message
      // already set stays.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      seekPosition = audioService.getPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        setCurrentTimeText(TimeFormatter.format(seekPosition));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      duration = audioService.getDuration();
      setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

      // The per-second updater is started only while playing; it stops itself once playback stops.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
    else {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only on this playlist; the label follows the thumb either way.
        if (fromUser) {
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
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
  }

  /**
   * Views are looked up lazily and cached; onStop drops titleView and seekBar so they are looked
   * up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;

  /**
   * Handles the player buttons. Play hands over the playlist and plays its current index; previous
   * and next go through the service when it is on this playlist and otherwise only move the list's
   * own index.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.loadState = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        // With no playlist the play request asks for index 0.
        intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle, with a toast for the new state.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        default:
          break;
      }

    }
  }

  /**
   * Runs a long-press menu choice. The item id is the row position and the group id picks the
   * action; an id of -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info shows the progress dialog; its onPrepareDialog then starts the loader for the stored
    // item.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      // Sound groups 1 to 3 first need the right to write system settings and then storage
      // permission, each of which may open a dialog.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            prepareSoundSetting(1, position);
          }
          else {
            showWriteSettingsDialog(1, position);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            prepareSoundSetting(2, position);
          }
          else {
            showWriteSettingsDialog(2, position);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            prepareSoundSetting(3, position);
          }
          else {
            showWriteSettingsDialog(3, position);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String shareText = getNowPlayingText(item);
              // Falls back to the theme label when the track gives no text.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, themeId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Downloads the track and passes a play PendingIntent, which carries the playlist id, the
      // manager prefix, the title and a pending load intent, so the track can play once the
      // download is done.
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX",
                Audio361021_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", title);
            }
            Intent loadIntent = Audio361021_PlaylistManager.createLoadIntent(this, "Audio361021_playlist.json");
            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                // A bound cache service is called directly; otherwise the same download is
                // requested by starting the service with extras.
                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Same split as above, without autoplay.
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else {
              audioCacheService.download(item.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; otherwise nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the row is the service's current track on this playlist.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.loadState = 0;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.loadState = 0;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Restarts a track: the current track also seeks to 0, and the stored cache position is
      // reset to 0 whenever the cache service is bound.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.loadState = 0;
            audioService.setAutoAdvance(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.uriAt(position), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.uriAt(position), 0);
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
      // Deletes the cached copy, directly or through a service intent.
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
            else {
              audioCacheService.delete(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.canReachParent(this, "material");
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
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio361021_activity_title);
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the code used when opening the write-settings screen; a granted right resumes the
    // recorded sound request, a refusal drops it.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          prepareSoundSetting(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the player controls, wires the buttons and list, restores saved dialog and title
   * state, and chooses how the playlist is obtained.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio361021_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With the inflated id set to -1, the inflated layout keeps its own root id.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1) {
      themeId = MivorioThemeColors.getDefault(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        // A fetch in progress also counts as restoring track info.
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
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // A screen made again, as after a turn, does not play the launch's track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    reloadPending = false;
    // When the manager is not busy, an expandable list is loaded from its saved file, and a plain
    // list is built right here from the resource arrays.
    if (!Audio361021_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio361021_track_types,
          R.array.Audio361021_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Normally a saved list up to 86400000 ms (24 hours) old is accepted; while the info
        // dialog is being shown or restored, 0 is passed.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio361021/playlist_2";
        Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio361021_track_files,
            R.array.Audio361021_track_titles,
            R.array.Audio361021_track_descriptions,
            R.array.Audio361021_track_types);
        filled.creationMode = Playlist.CreationMode.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.className = getClass().getName();
        playlist = filled.build();
        refreshPlaylistView();
      }
    }
    else {
      // While the manager is busy, the flags are worked out again only on a fresh start, since
      // saved state already carries them.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio361021_track_types,
            R.array.Audio361021_track_files);
      }
      if (Audio361021_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 means no toolbar swatch yet, so theme colors are used.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A swatch paints the controls' background; the contrast color then becomes the accent through
   * applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int constrastColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(constrastColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private int toolbarColor;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is always shown as an action when allowed and removed otherwise.
    if (shareMenuAllowed) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists; a spinner requested earlier is shown now
    // that the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshItem();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Builds dialog 2, track info, and dialog 3, an indeterminate progress dialog shown while info
   * loads; onPrepareDialog fills or starts them.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the loader only when one is running, and it then also discards the
            // dialog so it is rebuilt next time.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Stops a running info loader and drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the list is rebuilt.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      case R.id.shuffle_mode_on:
        // The shuffle cases break rather than return, so the call continues to the superclass.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        return true;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        return true;
      case R.id.share:
        String shareText = "";
        // With a loaded track the text is built from the service's now-playing text plus the uri
        // of a remote item; otherwise it comes from the list's current item.
        if (audioService != null && audioService.isTrackLoaded()) {
          String track = audioService.getNowPlayingText();
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, track);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Builds "title (album, artist, year)" with only the parts present, adds the uri for remote
   * items, and wraps the result in the listening-to string. For title "Song", album "A" and year
   * "1999" it gives "Song (A, 1999)"; an empty title uses the uri alone.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          trackTitle += " (";
          if (hasAlbum) {
            trackTitle += album;
            if (hasArtist) {
              trackTitle += ", " + artist;
            }
            if (hasYear) {
              trackTitle += ", " + year;
            }
          }
          else if (hasArtist) {
            trackTitle += artist;
            if (hasYear) {
              trackTitle += ", " + year;
            }
          }
          else if (hasYear) {
            trackTitle += year;
          }
          trackTitle += ")";
        }
        if (item.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += item.uri;
        }
        nowPlaying = trackTitle;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved whenever the screen leaves the foreground.
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Fills the track info dialog from the stored fields, or for the progress dialog starts the
   * loader that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its text is non-empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll applies after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          // A live stream whose status page already failed for this uri is shown at once without
          // figures instead of being fetched again.
          if (hasNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            RemoteInfoListener listener = new RemoteInfoListener(this, item);
            StreamInfoTask backgroundTask = new StreamInfoTask(listener);
            trackInfoTask = backgroundTask;
            backgroundTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, LoadResult.empty());
          }
        }
        else {
          pendingTrackInfoItem = item;
          TrackInfoListener listener = new TrackInfoListener(this, item);
          // Asset tracks are opened through the asset manager, other tracks by uri.
          if (item.isAsset()) {
            AssetInfoTask backgroundTask = new AssetInfoTask(listener);
            trackInfoTask = backgroundTask;
            AssetFileDescriptor fd;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is prepended to the asset name; folder "music" and uri "a.mp3"
              // open "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              fd = getAssets().openFd(uri);
              backgroundTask.execute(fd);
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this, item));
              }
            }
          }
          else {
            FileInfoTask backgroundTask = new FileInfoTask(listener);
            trackInfoTask = backgroundTask;
            backgroundTask.execute(item.uri);
          }
        }
      }
      else if (handler != null) {
        // No pending item leaves only an error toast after the progress dialog is closed.
        handler.post(new TrackInfoEmptyRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem shuffleOption;
        Playlist.ShuffleMode mode = getShuffleMode();
        shuffleOption = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleOption != null) {
          shuffleOption.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int optionId = R.id.repeat_mode_off;
        MenuItem repeatOption;
        switch (repeat) {
          case ALL_TRACKS:
            optionId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            optionId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            break;
        }
        repeatOption = subMenu.findItem(optionId);
        if (repeatOption != null) {
          repeatOption.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound types from prepareSoundSetting; a grant applies the
   * recorded track, and any result clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable lists, an EXPANDED status triggers a new expansion and SAVED a reload of the
    // file, again up to 24 hours old.
    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio361021_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // Marks that the screen is being recreated for a configuration change.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, title and menu state under the keys onCreate reads back; the scroll offset is
   * taken from the live dialog when it is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle toSave) {
    super.onSaveInstanceState(toSave);

    if (pendingTrackInfoItem != null) {
      toSave.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    toSave.putString("LastBad7Html", lastErrorHtml);
    toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    toSave.putString("TrackInfoTitle", trackInfoTitle);
    toSave.putString("TrackInfoAlbum", trackInfoAlbum);
    toSave.putString("TrackInfoArtist", trackInfoArtist);
    toSave.putString("TrackInfoYear", trackInfoYear);
    toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
    toSave.putString("TrackInfoDescription", trackInfoDescription);

    toSave.putBoolean("StartProgressWhenActionReady", progressPending);
    toSave.putBoolean("NeedRefreshAction", refreshNeeded);
    toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
    toSave.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service with the START action unless a binding exists or is pending, binds
   * the cache service, registers the three receivers once each, and redraws the controls.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
      // process arrive.
      IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The blinking starts again when the player service reconnects
    stopTitleBlink();

    // The list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio361021_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelled before the cache service is unbound, so the loop stops touching it.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when a bind was only pending too, since bindService had already been called.
    if (serviceBound || bindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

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
    // View references are dropped so lookups after restart find the current views.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * Load listener for a live stream's status page that forwards results to the activity.
   */
  static final class RemoteInfoListener implements AssetLoadCallback {
    final Audio361021 activity;
    final AudioItem item;

    RemoteInfoListener(Audio361021 activity, AudioItem item)
    {
      super();
      this.activity = activity;
      this.item = item;
    }

    // A status page that could not be read is an error (-1) for the stream's uri; the item is then
    // shown without figures.
    @Override
    public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err)
    {
      if (err != null) {
        onError(item.uri, -1);
      }
      activity.showTrackInfo(item, result);
    }

    /**
     * Records the uri as the last failure only for error codes -3 and -1.
     */
    public final void onError(String html, int errorCode)
    {
      if(errorCode == -3 || errorCode == -1)
        activity.lastErrorHtml = html;
    }
  }

  /**
   * Receives tag data for asset and file tracks: it closes the progress dialog, clears the
   * request, copies artist, album and year from the loaded item (blank when none), and shows the
   * track info dialog.
   */
  static final class TrackInfoListener implements AssetLoadCallback {
    final Audio361021 activity;
    final AudioItem item;

    TrackInfoListener(Audio361021 activity, AudioItem item)
    {
      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioItem trackInfo, LoadResult info, Exception err)
    {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      if(trackInfo != null)
      {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
      } else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }

  /**
   * Posted when an asset track cannot be opened, so the dialog still shows with title and
   * description.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
    final Audio361021 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio361021 activity, AudioItem item)
    {
      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // This runs the same steps as TrackInfoListener with empty tag fields.
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }

  /**
   * Posted when the progress dialog has no item to load; it closes the dialog and shows a long
   * toast.
   */
  static final class TrackInfoEmptyRunnable implements Runnable {
    final Audio361021 activity;

    TrackInfoEmptyRunnable(Audio361021 activity)
    {
      super();
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
