/*
 * Shows one playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives a bound AudioService and AudioCacheService through service intents and
 * direct calls. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio361034_PlaylistManager, whose local broadcasts hand the
 * result back through its static getCurrentPlaylist. Local broadcasts from the player update the
 * seek bar, times, title and play/pause buttons, but only while the service holds the same
 * playlist as this screen. Bindings and receivers are made in onStart and released in onStop, and
 * a CacheUpdateTask reconciles cache entries each time the cache service connects. A per-track
 * context menu leads to a track-info flow (a progress spinner, then the info dialog), sharing, and
 * setting a track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain.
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

/**
 * The adapter calls back into this activity through the two AudioListAdapter interfaces:
 * onTrackSelected for row taps and onCreateItemContextMenu for long presses.
 */
public class Audio361034 extends MivorioActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuCreator {

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * Each id is the group of a context menu entry, and the entry's item id carries the track
     * index, so onContextItemSelected switches on the group and reads the track from the item id.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_PLAY_STREAM_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_NOW_ID = 14;
    private static final int CONTEXT_MENU_PLAY_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_FROM_ID = 16;
    private static final int CONTEXT_MENU_STOP_FROM_ID = 17;
    private static final int CONTEXT_MENU_PLAY_FROM_ID = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE_ID = 19;

    /**
     * Ids for showDialog; the progress dialog is shown first, and showTrackInfo replaces it with
     * the info dialog once the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Menu ids are the R.id values themselves, so onOptionsItemSelected can switch on them
     * directly.
     */
    private static final int MENU_REFRESH_ITEM_ID = R.id.refresh;
    private static final int MENU_SHUFFLE_OFF_ITEM_ID = R.id.shuffle_mode_off;
    private static final int MENU_SHUFFLE_ON_ITEM_ID = R.id.shuffle_mode_on;
    private static final int MENU_REPEAT_OFF_ITEM_ID = R.id.repeat_mode_off;
    private static final int MENU_REPEAT_SINGLE_ITEM_ID = R.id.repeat_mode_single;
    private static final int MENU_REPEAT_ALL_ITEM_ID = R.id.repeat_mode_all;

    /**
     * Each equals the matching CONTEXT_MENU_*_ID, because setSoundWithPermission passes the menu
     * group id as the request code; if the values drift apart, onRequestPermissionsResult no
     * longer finds the request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult and
     * read back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean firstLaunch = true;
    /**
     * One helper shared by every instance, used by isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Last header color from onToolbarSwatchReady, painted as the controls' background.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle; it is saved with the instance state and compared with
     * no_track to decide whether a title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the info dialog, set in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Dialog content and scroll offset live in fields so onSaveInstanceState can carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog has work pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so the spinner's cancel and onDestroy can stop it.
     */
    AssetLoadTask infoTask;
    /**
     * Address of the last live stream whose status fetch failed; volatile, so a write made on
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's load and expand steps rather than a direct
     * build from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0; onCreate sets it
     * false.
     */
    private boolean needsPlaylistRefresh;
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; it also forces a zero max age on the next
     * playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private InfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate picks the default theme color.
     */
    int themeColor = -1;
    /**
     * Sound type (a context menu group id) and track of a sound request waiting on a permission;
     * -1 when nothing is pending.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors for active and inactive controls; applyThemeColors replaces these starting values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true once the player service connects; bindPending is true from bindService
     * until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu's sound and share entries, checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Runs posted work on the looper of the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track from the launch intent's AutoPlayTrack extra, played once the service and list are
     * ready; -1 when none.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection. On connect it keeps one playlist object shared between screen and
     * service where it can, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder)
        {
            // Casts the binder to ServiceBinder and reads the service from serviceRef; the checks
            // below allow audioService to come back null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist restarts the time blink, which onStop switched
            // off.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's list, with
                // loadState reset to 0 and auto-advance off.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                } else {
                    // If the service already holds the same playlist, this screen adopts the
                    // service's instance and hands it to the adapter, so the list shows the
                    // service's current index; a different non-empty playlist is left alone.
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                        audioService.loadState = 0;
                        audioService.setAutoAdvance(false);

                        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(temp);
                        }
                    }
                }

                // A launch track wins over needsPlaylistRefresh; either way the pending request is
                // consumed, so the play happens once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Icons are redrawn now, since the playlist may have been swapped for the service's
            // instance above.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: on connect it points the service at its cache file and starts a
     * CacheUpdateTask for this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Sets audio_cache.dat as the cache file, then passes the per-activity file name to
            // mergeAndDelete; the task below starts only after both calls return.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio361034_cache.dat");
            // The task reads the activity's playlist and both services through the activity field,
            // so that field must be set before execute.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio361034.this;
            cacheUpdateTask.execute();
        }

        // Clears cacheBound and infoLoader; audioCacheService keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, and blinkVisible holds the
     * state for the next run; BlinkHandler decides when runs happen, and stopBlinking forces the
     * view visible again.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it sets the seek bar and time text, then
     * reposts itself on the seek bar, so the loop ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    String timeText = "";

                    // A position of -1 means the service has no position yet, and the time shows
                    // 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(currentTime);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    // Reposted only while playing; refreshPlaybackUi starts the loop again on a
                    // later playing state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for an item: title plus a parenthesized list of album, artist and year in
     * that order, plus the uri for remote items, all wrapped in listening_to. Example: title Song,
     * album A, no artist, year 1999 gives Song (A, 1999); a remote item with uri u gives Song (A,
     * 1999) u.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when album, artist or year is non-empty, and commas
                // go only between present parts; example: only an artist B gives Song (B).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                // With no title the text is the bare uri, or empty when that is missing too; the
                // remote suffix is not added on this path.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A null item still goes through the format, with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records which sound and track are pending, then either sets the sound at once when storage
     * permission is held or asks for WRITE_EXTERNAL_STORAGE with the menu group id as request
     * code, so onRequestPermissionsResult can finish the job.
     */
    private void setSoundWithPermission(int soundType, int track) {
        permissionType = soundType;
        permissionTrack = track;

        // When a rationale is due, a confirm dialog comes first: only its OK button goes on to the
        // system request, while Cancel, any other button or dismissing clears the pending pair to
        // -1.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // permissionType is read when the button is pressed, so it
                                        // must still hold the group id stored above.
                                        ActivityCompat.requestPermissions(Audio361034.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionType);
                                        break;
                                    }

                                    default: {
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // Only the three sound group ids do anything here; the pending pair is cleared
                // afterwards either way.
                case CONTEXT_MENU_RINGTONE_ID:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND_ID:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks Audio361034_PlaylistManager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. Callers pass 0 or
     * 86400000 ms, which is 24 hours.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.LOAD", null,
                this, Audio361034_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361034_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Called when a track-info fetch ends. It clears the pending fetch at once, then through
     * handler closes the spinner, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        infoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    String shoutcast = "";
                    String title = item.title;

                    // A null result, or the same object LoadResult.empty() returns, keeps the
                    // item's own title and leaves the stream status text empty.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String androidLineSeparator = System.getProperty("line.separator");
                        title = loadResult.getSongTitle();

                        // A non-empty song title goes below the item title after a blank line;
                        // example: item Radio X and song Tune give Radio X, two line separators,
                        // then Tune.
                        if (title.length() > 0) {
                            title = item.title + androidLineSeparator + androidLineSeparator
                                    + loadResult.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Status text: online or offline from status != 0, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(loadResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + androidLineSeparator
                                + getString(R.string.metadata_current_listeners,
                                loadResult.currentListeners, loadResult.uniqueListeners)
                                + androidLineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                loadResult.peakListeners)
                                + androidLineSeparator
                                + getString(R.string.metadata_max_listeners,
                                loadResult.maxListeners)
                                + androidLineSeparator
                                + getString(R.string.metadata_bitrate,
                                loadResult.bitrate);
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for fetched info; the scroll offset starts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers' steps: the fetch has ended, nothing is pending, the dialog opens at
     * its top.
     */
    void clearTrackInfo() {
        infoTask = null;
    }

    /**
     * Clears only the pending item, leaving infoTask and the scroll offset as they are.
     */
    void prepareTrackInfoDialog() {
        gettingTrackInfoItem = null;
    }

    /**
     * Resets only the stored scroll offset; the views themselves are set in onPrepareDialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True only when the cache service is bound and a non-empty fileName names an existing file
     * inside its cache directory; CacheUpdateTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Moves the service onto a newly loaded playlist object while keeping its place. If the
     * service's list neither equals this.playlist nor is the same playlist, it returns early and
     * the service keeps its own list; otherwise the current index is carried over, the player
     * state copied, and the list handed to the service with loadState 0.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();

                // When isEqualTo says the service's list matches this.playlist, the index step is
                // skipped and only playerState is copied.
                if (!audioServicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The current item may have moved, so look it up again
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only while its item matches the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by uri. Example: service index -1 and current item at position 5
                    // of the new list set the new list's index to 5.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrackIndex = playlist.indexOf(item);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                playlist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, which hands it this one
            // directly.
            audioService.setPlaylist(playlist);
            audioService.loadState = 0;
        }
    }

    /**
     * Builds the event name audio_event from the type label.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's local broadcasts. Every action is ignored unless the service holds the
     * same playlist as this screen, so broadcasts about another playlist leave these controls
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value, including null.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing: shows the service's now-playing text, the pause button, and a
                    // seek bar and time reset to zero, and stops any pause blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped: the seek bar is looked up again because onStop drops the cached
                    // reference; the title is blanked unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing: refreshPlaybackUi also sets the seek bar's max and restarts the
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the position the service reports; nothing happens
                // when no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text is blanked when the service is
                // stopped and the title already holds something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is in the filter but has no action; ERROR shows its message as the
                // title when one is present.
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
            } else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio361034_PlaylistManager results. LOADED and EXPANDED both take the manager's
     * current playlist, keep the repeat and shuffle modes in effect before the swap, sync it into
     * the service and redraw; NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the local playlist with the loaded playlist
                Playlist tempPlaylist = null;
                // Evaluated before the local playlist is replaced, since isSamePlaylist must compare
                // against the old list.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before playlist is replaced, since getEffective*Mode can fall
                // back to the old playlist's values.
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The loaded list comes from the manager's static current playlist, not from the
                // intent.
                tempPlaylist = Audio361034_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist moves the service's current index onto the new object; the sync
                    // flag then hands the list over again when the service had no list or held the
                    // old one.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded list is saved back with the modes just applied; the EXPANDED
                    // branch below does not call savePlaylist.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getPlaybackState();

                        if (state == PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: expansion from the resource arrays starts, and
                // PLAYLIST_EXPANDED or ERROR ends it.
                startPlaylistExpand();
            } else if ("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Evaluated against the old list, as in the LOADED branch.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist tempPlaylist = Audio361034_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect, stopping the refresh spinner.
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
     * The screen's title string is reported to the base class for analytics; the type label below
     * is Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen: with the right granted, a pending sound
     * request goes on to the storage permission step; without it the request is dropped. The base
     * class is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrack != -1) {
                        setSoundWithPermission(permissionType, permissionTrack);
                    }
                } else {
                    permissionType = -1;
                    permissionTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control buttons by view id: play, pause and stop go to the service as
     * intents, while prev and next move the service when it plays this list and otherwise only the
     * local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before play, so play starts this screen's
                    // list at its current index.
                    audioService.setPlaylist(playlist);
                    audioService.loadState = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    int currentTrackIndex = 0;

                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // prev and next go to the service only when it holds this list;
                // isPlayingCurrentPlaylist also ensures audioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Without a matching service, the local playlist steps back and the rows are
                    // redrawn; nothing plays.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode goes back to
                // SEQUENTIAL.
                ShuffleMode mode = getEffectiveShuffleMode();
                String message = "";

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getEffectiveRepeatMode();
                String message = "";

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (mode) {
                    case OFF: {
                        mode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each entry was added with the action as group id and the track index as item id, so the
     * switch is on the group and itemId is passed on as the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // An item id of -1 carries no track and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Track info records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch that fits the item.
            case CONTEXT_MENU_TRACK_INFO_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }

                break;
            }

            // Ringtone, notification and alarm go through two permission steps: the write-settings
            // right first, then storage in setSoundWithPermission. The next two cases repeat the
            // pattern.
            case CONTEXT_MENU_RINGTONE_ID: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ID, itemId);
                    }
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ID, itemId);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ALARM_SOUND_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_ID, itemId);
                    }
                }

                break;
            }

            // Shares the item's now-playing text as plain text through ACTION_SEND; a missing
            // playlist or item shows a toast instead.
            case CONTEXT_MENU_SHARE_ID: {
                if (shareEnabled) {
                    Intent intent = null;
                    String text = "";
                    String title = "";
                    int messageId = R.string.error_no_playlist;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            text = nowPlayingText(audioItem);

                            // Empty text falls back to listening_to with the theme color's label.
                            if (text.length() == 0) {
                                title = MivorioThemeColors.getLabel(this, themeColor);
                                text = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // A downloadable, non-live item is downloaded with autoplay: a play intent for the
            // track is wrapped in a PendingIntent and handed to the cache side as the autoplay
            // intent.
            case CONTEXT_MENU_PLAY_STREAM_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // built earlier for another track is not reused with its old extras.
                        int songId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent songIntent;

                        songIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null,
                                this, AudioService.class);
                        songIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", itemId);
                        songIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            songIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        songIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361034_PlaylistManager.getPrefsKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            songIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio361034_PlaylistManager.newLoadIntent(this, "Audio361034_playlist.json");
                        // The play intent also carries a PendingIntent for a LOAD of the same
                        // playlist file.
                        songIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent songPendingIntent = PendingIntent.getService(this, songId,
                                songIntent, 0);

                        if (songPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, songPendingIntent);
                            } else {
                                Intent intent =
                                    new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT",
                                        songPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_DOWNLOAD_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Download without playing: through the bound service when present, else
                        // as a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent intent =
                                new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Both play entries share playTrack, which makes the item current and sends it to the
            // service.
            case CONTEXT_MENU_PLAY_NOW_ID:
            case CONTEXT_MENU_PLAY_ID: {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this playlist and the item is its
            // current one; loadState and auto-advance are reset before the intent is sent.
            case CONTEXT_MENU_PAUSE_FROM_ID: {
                if (audioService != null
                        && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                                &&
                                playlist.isCurrentIndex(itemId))) {
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_STOP_FROM_ID: {
                if (audioService != null
                        && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                                &&
                                playlist.isCurrentIndex(itemId))) {
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_PLAY_FROM_ID: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Restart from zero: the service's current item seeks to 0 and its cached
                    // position resets; any other item only has its cached position reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.loadState = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.uriAt(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(
                                playlist.uriAt(itemId), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when a position was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the item's cached copy through the bound service, or through a DELETE intent
            // when unbound.
            case CONTEXT_MENU_DELETE_FROM_CACHE_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent =
                                new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the controls, restores the saved track-info and status fields, then gets a playlist:
     * built at once from resource arrays when it is not expandable, otherwise loaded through the
     * playlist manager unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361034_activity_title);

        // The controls are inflated from their ViewStub; with NO_ID as inflated id the new view
        // keeps the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need a listener.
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

        // recycler must exist in audio_main, since later calls use recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color yet, so the default is taken.
        if (themeColor == -1) {
            themeColor = MivorioThemeColors.getDefault(this);
        }

        boolean fetchingInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must match there, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // fetchingInfo is true when the info dialog was open or a fetch was pending, and it
            // forces the load below to use a zero max age.
            fetchingInfo = showingTrackInfo || gettingTrackInfoItem != null;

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

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();

        // A screen made again, as after a turn, does not play the launch's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // When the manager is not loading or expanding, expandability decides between a file load
        // and a local build.
        if (!Audio361034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable
                    = Playlist.isExpandable(this,
                            R.array.Audio361034_track_types,
                            R.array.Audio361034_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: an info dialog open before recreation gives max age 0; otherwise
                // 86400000 ms, one day.
                startPlaylistLoad(showingTrackInfo || fetchingInfo ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays with the current modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio361034/playlist_7";
                PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio361034_track_files,
                        R.array.Audio361034_track_titles,
                        R.array.Audio361034_track_descriptions,
                        R.array.Audio361034_track_types);
                trackExpander.creationMode = CreationMode.AUTOMATIC;
                trackExpander.shuffleMode = getEffectiveShuffleMode();
                trackExpander.repeatMode = getEffectiveRepeatMode();
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still works out expandability and shows the
            // refresh action to match; the broadcasts deliver the list.
            if (savedInstanceState == null) {
                playlistIsExpandable
                        = needRefreshAction
                        = Playlist.isExpandable(this,
                                R.array.Audio361034_track_types,
                                R.array.Audio361034_track_files);
            }

            // An expansion in flight shows the refresh spinner, which is started later by
            // onCreateOptionsMenu if the menu is not built yet.
            if (Audio361034_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs of the track-info flow; onPrepareDialog fills or drives them on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears showingTrackInfo, so a recreated
                            // screen no longer treats the info as shown.
                            showingTrackInfo = false;
                        } }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        } }).create();

                break;
            }

            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog browserDialog = new ProgressDialog(this);
                browserDialog.setMessage(getString(R.string.getting_track_info));
                browserDialog.setIndeterminate(true);
                browserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels a running fetch and forgets the pending
                        // item; with no task running it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    } });

                dialog = browserDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar; refresh is kept only when needRefreshAction is
     * set, and gets its spinner if a start was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is null when the item is removed, so start and stopRefreshProgress fall
        // back to the startProgressWhenReady flag.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * A running info fetch is cancelled, and the pending item and service reference are dropped
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar menu items; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        RepeatMode newMode = null;

        switch (item.getItemId()) {
            case MENU_REFRESH_ITEM_ID: {
                // Refresh saves the list's scroll position first, then expands the playlist again
                // from resources.
                saveListIndex();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }

            case MENU_REPEAT_ALL_ITEM_ID: {
                // Repeat choices need a playlist and fall through to the base class without one;
                // the shuffle choices below apply even with no playlist.
                if (playlist != null) {
                    newMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    done = true;
                }

                break;
            }

            case MENU_REPEAT_SINGLE_ITEM_ID: {
                if (playlist != null) {
                    newMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    done = true;
                }

                break;
            }

            case MENU_REPEAT_OFF_ITEM_ID: {
                if (playlist != null) {
                    newMode = RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    done = true;
                }

                break;
            }

            case MENU_SHUFFLE_OFF_ITEM_ID: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case MENU_SHUFFLE_ON_ITEM_ID: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            }

            // Shares the service's now-playing text plus the uri of a remote item when a track is
            // loaded; otherwise the local current item's text; otherwise the theme label.
            case R.id.share: {
                StringBuilder sb = new StringBuilder();
                String title = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();

                    // A no_track title is not shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to,
                                title));
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(audioItem.uri);
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        sb.append(nowPlayingText(audioItem));
                    }
                }

                if (sb.length() == 0) {
                    title = MivorioThemeColors.getLabel(this, themeColor);
                    sb.append(getString(R.string.listening_to, title));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                startActivity(intent);
                done = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }

        return done
                ? true
                : super.onOptionsItemSelected(item);
    }

    /**
     * The list position and current track are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        isRetaining = false;
    }

    /**
     * For the info dialog, copies the trackInfo fields into its views; for the progress dialog,
     * starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the info is meant to be shown and onCreateDialog
                // inflated the view.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);

                if (titleText != null) {
                    // A missing title shows track_has_no_title.
                    String title = trackInfoTitle;

                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description each show heading, line and
                // text only when their value is non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll offset is applied through post, so it runs after
                            // the scroll view has laid out the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_TRACK_PROGRESS: {
                // The pending item decides which fetch runs; each branch stores its task in
                // infoTask so a cancel can stop it.
                final AudioItem item = gettingTrackInfoItem;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live stream whose address failed last time skips the network fetch and
                        // shows the item's own info with an empty result.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackLoadListener(this, item));
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                // The asset path is relative to the playlist folder, if there is one
                                String uri = item.uri;
                                final String assetFolder =
                                        playlist != null ? playlist.folder : null;
                                // Example: folder music and uri a.mp3 open music/a.mp3 from the
                                // assets; no folder, or an empty one, opens a.mp3.
                                final String assetUri =
                                        assetFolder != null && !"".equals(assetFolder)
                                                ? assetFolder + "/"
                                                        + uri
                                                : uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);

                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is read by FileInfoTask from its uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a cancel, so the spinner is closed and
                    // the failure is told.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleModeItemId = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleModeItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                // The off entry is used for OFF and for any mode not listed below.
                int repeatModeItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(repeatModeItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu group ids setSoundWithPermission used, and the track comes
     * from permissionTrack; the sound is set only for a non-empty result with the first grant
     * given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch(requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed by the manager's
     * status: EXPANDED triggers a new expand, SAVED a load with a one-day max age, and other
     * states only get the ad reset.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio361034_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and status fields under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so onCreate reads null otherwise.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog's scroll view only while the info is
        // showing; otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded by its flag or
     * field so repeated starts do not double up, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter broadcastFilter;
        PlayerType storedType = PodcastPreferences.getPlayerType(
                this);

        playerType = storedType;

        // bindPending prevents a second bind while the first connection has not arrived; onStop
        // unbinds in either state.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent bindIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The blinking starts again when the player service reconnects
        stopBlinking();

        if (playlistIsExpandable) {
            if (!Audio361034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the services are unbound, so its loops stop early.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds also when only a bind is pending, since bindService was already called.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // titleView and seekBar are dropped; setTrackTitle and refreshPlaybackUi look them up
        // again on demand.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int fontColor) {
        // A header color of -1 leaves the controls' background as is; the font color is passed to
        // applyThemeColors, where -1 again means the toolbar theme.
        if (headerColor != -1) {
            toolbarColor = headerColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row taps from the adapter: negative positions are ignored, others play that track.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the action id as group and the track index as item id; an
     * invalid index gives no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(CONTEXT_MENU_TRACK_INFO_ID, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry appears only when hasTelephony reports a phone.
            if (hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND_ID, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_ID, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Starts a full expansion: a bare playlist with the current modes is published as the
     * manager's current one, the resource array ids go in the intent, and the manager is asked to
     * save after expanding. The spinner starts at once.
     */
    private void startPlaylistExpand() {
        Intent manageIntent
            = new Intent("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio361034_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio361034/playlist_7";
        expander.creationMode = CreationMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = getClass().getName();
        // Unlike the build in onCreate, this expander gets no resource arrays; their ids travel in
        // the intent instead.
        Audio361034_PlaylistManager.setCurrentPlaylist(expander.build());

        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361034_track_files);
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361034_track_titles);
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361034_track_descriptions);
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361034_track_types);
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361034_playlist.json");
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manageIntent);
        startRefreshProgress();
    }

    /**
     * Creates or updates the list adapter, restores the scroll position, then handles a pending
     * autoplay or playlist refresh once the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio361034);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0) {
                samePlaylist =
                    playlist.isSamePlaylist(
                            audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist, so a
                // paused session on this list is kept. Example: autoPlayTrack 4 with the service
                // paused on this list plays nothing, yet autoPlayTrack is still cleared.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!needsPlaylistRefresh) {
                return;
            } else {
                samePlaylist =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !samePlaylist)) {
                    playTrack(0);
                }
            }

            needsPlaylistRefresh = false;
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the icon, stores
     * the mode under PLAYLIST_MODE, and toasts the message if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist tempList = null;

        if (audioService != null) {
            tempList = audioService.getPlaylist();

            if (tempList != null) {
                tempList.shuffleMode = mode;

                // The service's list is reshuffled only when its order differs from the local one,
                // so when both are the same object it is shuffled once; with no local list it is
                // always reshuffled.
                if (mode == ShuffleMode.SHUFFLE) {
                    boolean regenerate = false;

                    if (playlist != null) {
                        regenerate = !tempList.hasSameOrder(playlist);
                    } else {
                        regenerate = true;
                    }

                    if (regenerate) {
                        tempList.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes before returning, so getStoredShuffleMode reads the new mode
                // straight away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and the local list, redraws the icon and stores the mode under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean needProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressWhenReady = false;
        }

        startProgressWhenReady = needProgressWhenReady;
    }

    /**
     * Collapses the action view and clears any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. With the service on this
     * playlist, the bar is enabled and follows the loaded track; otherwise everything resets to
     * idle and the title shows no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached yet
                    // or the title is null or no_track, so an error message already shown stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText = "";
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    timeText = "0:00";
                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }

                    setTotalTime(timeText);

                    // The one-second progress loop starts here while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this list; the time label
                // follows the thumb either way. The listener is set again on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause while playing this playlist and play otherwise; going alone is not enough when
     * the service plays another list.
     */
    private void updatePlayPauseButtons(boolean going) {
        boolean playing = false;

        if (going && isPlayingCurrentPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(
                    playing
                    ? View.GONE
                    : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(
                    playing
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and unknown modes use the plain drawable in
     * inactiveColor; ALL_TRACKS and ONE_TRACK end with activeColor from the last filter.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = activeColor;

            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case OFF:
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works out activeColor and inactiveColor and paints the controls: transport buttons, title
     * and times in the active color, shuffle and repeat in the inactive one. A value of -1 takes
     * the toolbar theme's primary color; with no toolbar theme, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int controlsBackgroundColor) {
        if (controlsBackgroundColor == -1) {
            int toolbarTheme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = controlsBackgroundColor =
                    ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = controlsBackgroundColor;
        }

        // inactiveColor starts as activeColor and becomes the theme's secondary color when a
        // toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon switch them to
        // activeColor as the modes require.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name, and any other value throws
     * IllegalArgumentException; setSound passes only these three.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(nameId);
    }

    /**
     * Records the pending pair, then asks whether to open the system write-settings screen; OK
     * opens it for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and any other outcome
     * clears the pair.
     */
    private void requestWriteSettingsPermission(int type, final int track) {
        permissionType = type;
        permissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                            }

                            default: {
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, telling them apart by its which argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog
                = new AlertDialog.Builder
                    (this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * The total-time view is looked up once and cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE paints the icon in activeColor; SEQUENTIAL and other modes set the shuffle drawable
     * and use inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color = inactiveColor;

            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL:
                default: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast; null or empty messages are ignored.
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
     * A null TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes index current, then, if the adapter has that item and the service exists, hands the
     * playlist to the service and sends a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.loadState = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is dropped so the next title update looks the view up again.
            titleView = null;

            // If the service is not bound yet, the play intent is reused to bind and
            // onServiceConnected redraws later; otherwise the controls are redrawn now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when the service and the local list both exist and isSamePlaylist matches the service's
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Saving goes through the manager's static current playlist, set just before the SAVE intent
     * is started.
     */
    private void savePlaylist() {
        Intent manageIntent =
                new Intent("com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.SAVE",
                        null, this, Audio361034_PlaylistManager.class);
        manageIntent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361034_playlist.json");
        Audio361034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(manageIntent);
    }

    /**
     * Stores the first fully visible row, or 0, plus the playlist's player state name and current
     * index, in this activity's private preferences; restoreListIndex reads back only the row.
     */
    private void saveListIndex() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if the stored text is not a constant
     * name.
     */
    private RepeatMode getStoredRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws if the stored text is not a
     * constant name.
     */
    private ShuffleMode getStoredShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when no stored mode comes back.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode mode = getStoredShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as for shuffle: stored mode, then playlist, then service, then OFF.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode mode = getStoredRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;

        prefs =
            getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity",
                MODE_PRIVATE);

        return prefs;
    }

    /**
     * Stops the blink and forces the time visible, so it does not stay hidden mid-blink; skipped
     * when the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looked up once and cached; setText is skipped when the layout has no time view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a title view, since it is saved across recreation and
     * checked by the receivers.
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
     * True for a non-null address that differs from the last one whose status fetch failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reconciles cache entries with the playlist and player in the background and returns whether
     * any entry changed; onPostExecute then redraws the list. The activity field must be set
     * before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio361034 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reads the activity's playlist and services from the background thread; both loops
            // stop early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkUtils.isCachingEnabled();
                boolean canDownload = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioServiceActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used for the isSameAs comparison.
                    AudioItem currentItem = audioServiceActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fromUri);

                                // A kept entry is marked not downloaded when caching is off or its
                                // file is gone.
                                if (cacheItem.keep) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded entry is confirmed when caching is on and the
                                    // file exists, else reset to NONE; either way it counts as a
                                    // change.
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live; entries still marked
                                // playing or streaming that are not the service's current item
                                // become STOPPED.
                                if (canDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!audioServiceActive || !isCurrent)) {
                                    activity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state it is left as is. This runs
                            // whether or not the cache held the entry.
                            if (audioServiceActive && isCurrent) {
                                CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(fromUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the kept and downloaded checks run; an entry
                    // that needs no change is skipped by continue.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.keep) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the updates above.
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Redraws only when the task ran to the end and reported a change; doInBackground
            // returns its boolean boxed, so the cast holds.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives a live stream's status figures. A failed status page keeps the stream's address in
     * lastBadHtml, so the page is not asked for again.
     */
    static final class TrackLoadListener implements AssetLoadCallback {
        final Audio361034 audio;
        final AudioItem item;

        TrackLoadListener(Audio361034 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err) {
            // An error records the address so the status fetch is skipped next time, and
            // showTrackInfo still runs, which closes the spinner.
            if (err != null) {
                audio.lastBadHtml = item.uri;
            }
            audio.showTrackInfo(item, result);
        }
    }
}
