/*
 * Shows a list of audio tracks with a player control strip, and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads and cached copies. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio361038_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers, and
 * onStop undoes each of those steps, so every callback that touches audioService or
 * audioCacheService has to allow for null. The activity's own playlist and the service's playlist
 * are kept in step: when the service already holds the same playlist, the activity adopts the
 * service's object so that indices and playback state match. Shuffle and repeat modes persist in a
 * private preferences file, and the context menu on each row can set the track as a ringtone,
 * notification or alarm sound, share it, show its info, or manage its download.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It also serves as the row-click
 * and context-menu callback for AudioListAdapter, which is why refreshList passes this three times
 * when it creates the adapter.
 */
public class Audio361038 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Request codes for the storage permission request, one per sound type. setSoundWithPermission
     * also uses them as pendingRequestCode values, so onActivityResult and
     * onRequestPermissionsResult can tell which sound type to apply.
     */
    private static final int REQUEST_CODE_ASK_RINGTONE_PERM = 1;
    private static final int REQUEST_CODE_ASK_NOTIFICATION_SOUND_PERM = 2;
    private static final int REQUEST_CODE_ASK_ALARM_SOUND_PERM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending sound assignment.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids for the activity-managed dialogs. showDialog(id) runs onCreateDialog once per id and
     * then onPrepareDialog on every show, which is where the track info lookup actually starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. Each menu item's own id carries the track index, so
     * onContextItemSelected reads the action from the group and the row from the item id.
     * onCreateItemContextMenu here adds groups 1 to 4 and 6, and onContextItemSelected handles
     * every group listed.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track info
     * dialog, the refresh spinner and the title text survive a configuration change.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_PROGRESS_WANTED = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_AVAILABLE = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Name of the private preferences file that holds the shuffle and repeat modes. It is separate
     * from the activity's default preferences, which hold the list scroll position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name passed to the playlist manager for every load, expand and save, so all three work
     * on the same stored playlist.
     */
    private static final String PREF_PLAYLIST_SOURCE = "Audio361038_playlist.json";
    /**
     * Name given to each playlist built here, whether it is built directly from resources or
     * handed to the manager for expansion.
     */
    private static final String PREF_PLAYLIST_ID = "Audio361038/playlist_10";
    /**
     * On connecting, the cache service is pointed at the index file and then told to merge in and
     * delete the data file, in that order, before CacheSyncTask runs.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String CACHE_DATA_FILENAME = "Audio361038_cache.dat";
    private static boolean isFirstRun = true;
    /**
     * Shared helper that isParentReachable uses to decide whether up navigation can reach a parent
     * screen.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
    private int toolbarSwatchColor;
    /**
     * Last text set on the title view. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It can still be non-null
     * after onStop unbinds, so callers check it rather than relying on the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states. It starts each time the cache service connects
     * and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog's contents and scroll offset, kept in fields so they can be saved to
     * the bundle and shown again after recreation without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * is read by onPrepareDialog, which starts the task. Saving it lets a rotation restart the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    AssetLoadTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBad. When they match, the remote
     * stream lookup is skipped and an empty result is shown instead. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connection or a list refresh finds the
     * service. onCreate always resets it, so it never carries over from an earlier instance.
     */
    private boolean refreshPending; // Not saved
    private boolean retainedInstance; // Not saved
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // Not saved
    /**
     * Remembers a refresh spinner that was asked for before the options menu existed.
     * onCreateOptionsMenu starts it once the refresh item is available.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh action stays in the options menu. It is true only when the playlist can
     * be expanded.
     */
    private boolean refreshAvailable;
    boolean trackInfoShowing; // True when dialog is showing
    private Playlist playlist;
    private InfoLoader trackLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means unset. onCreate replaces it with the theme default, and the share
     * fallback text uses it to pick a label.
     */
    int accentColor = -1;
    /**
     * Sound request and track waiting on a permission step. A value of -1 means nothing is
     * pending. Both are cleared together on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints applied to the control icons and labels. applyThemeColors overwrites them from the
     * toolbar theme or swatch.
     */
    private int mainTint = -536870913;
    private int accentTint = -536870913;
    /**
     * serviceBound is true once the player service connects. bindRequested is true from the bind
     * call onwards, so a second bind is not issued while the first is still connecting, and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches. The first four decide which context menu entries appear and are honoured
     * again on selection. shareActionAllowed decides whether the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * The visibility the blinker applies on its next tick. Each tick flips it, so the current time
     * label alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted here, such as the dialog
     * calls in showTrackInfo, runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent to play once both the playlist and the service are
     * ready. It is consumed, reset to -1, by whichever of onServiceConnected or refreshList gets
     * there first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it syncs the UI and resolves which playlist the
     * service should hold.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service, and the reference's value is cast to
            // AudioService.
            ServiceBinder mLocalBinder = (ServiceBinder) binder;
            audioService = (AudioService) mLocalBinder.serviceRef.get();
            serviceBound = true;
            // After rotation, redraw UI to sync with service.
            refreshPlayerUi();
            // While paused, the current time blinks. This is checked again here because a
            // reconnect after rotation would otherwise leave it steady.
            if (audioService != null
                    && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // When the service holds no tracks, it is given this activity's playlist. When it
            // already holds the same playlist, the activity adopts the service's instance so that
            // index and state come from playback. Any other playlist in the service is left
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);

                    // The adapter must be pointed at the adopted instance, or rows would show the
                    // replaced object's current index and state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A launch-requested track takes priority over a pending refresh, and both flags
                // are cleared, so at most one play request is issued per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode
            // read first, rather than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Setting the index file, merging the data file and then
     * starting the sync task must happen in this order, because the task reads cache entries
     * through the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder mLocalBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) mLocalBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile(CACHE_INDEX_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_DATA_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist and services through this reference from
            // its background thread, so it has to be set before execute.
            cacheSyncTask.audio = Audio361038.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped along with the cache service it depends on.
            trackLoader = null;
        }
    };
    // Toggles the visibility of the current time label so that it blinks.
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater reschedules itself one second later only while the service reports
            // playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name by lower-casing the activity type. For example, "Audio" gives
     * "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from a track's fields. Title comes first, then the non-empty artist, album
     * and year in brackets separated by commas. For example, title "Song", artist "A" and year
     * "1999" with no album give "Song (A, 1999)". A remote item also gets a space and its uri
     * appended. Without a title, the uri alone is used. The result is always wrapped in the
     * listening_to format string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                text = title;
                if (useArtist || useAlbum || useYear) {
                    text += " (";
                    if (useArtist) {
                        text += artist;
                        if (useAlbum) {
                            text += ", " + album;
                        }
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useAlbum) {
                        text += album;
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The pending code and index are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. With storage permission already granted, the
     * sound is applied at once and the pending values are cleared. Otherwise the request is either
     * explained first or made directly.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int pmc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (pmc == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_ASK_RINGTONE_PERM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_ASK_NOTIFICATION_SOUND_PERM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ASK_ALARM_SOUND_PERM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request reuses the stored pending code, so the result
                                    // arrives in onRequestPermissionsResult under the same
                                    // sound-type case.
                                    ActivityCompat.requestPermissions(Audio361038.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            // No explanation is needed here, so the system prompt is shown directly. The track
            // index stays pending until the result comes back.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum age
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second triggers an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.action.LOAD",
                null, this, Audio361038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_SOURCE);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a track info lookup. The pending task and item are cleared first. The
     * dialog work is posted to the handler so that removing the progress dialog and showing the
     * info dialog happen on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // counts as no stream data. For a real result, the title gains the stream's
                    // song title after a blank line, for example "Radio" then a blank line and
                    // then "Artist - Tune". The stream section lists status, listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (result != null && result != LoadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The dialog then shows only title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    trackInfoShowing = true;
                    showDialog(Audio361038.DIALOG_TRACK_INFO);
                    String uri = item.uri;
                    isDifferentFromLastBad(uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the accent tint and SHUFFLE in the main tint. Any other
     * value falls back to the accent look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;
                case SHUFFLE:
                    tint = mainTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist get the new mode. The service copy
     * is reshuffled only when its order differs from the activity's after the activity's shuffle.
     * When both fields hold the same adopted object, hasSameOrder matches it against itself and
     * the list is shuffled only once. The mode is then persisted with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent tint. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS keeps the plain icon, both in the main tint, which the final setColorFilter
     * applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = mainTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = mainTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so playback honours the mode at once. The playlist field,
     * indicator and stored preference follow, and a toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null uri returns false, so such an item is treated like the last bad uri and gets the
     * empty info result.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves the cached file name to a path through the cache service and checks that the file
     * exists. This returns false when the service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * A single Toast is created once and reused, so a new message replaces the one on screen
     * rather than queuing behind it.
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
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this activity's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playable = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the pending sound, then offers the system screen that grants write-settings access
     * to this package. The result returns through onActivityResult under
     * MANAGE_WRITE_SETTINGS_REQUEST_CODE, which re-enters setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * When the service holds a different playlist, it is left alone. Otherwise the active index is
     * the service's own index if it still points at the current item, or else the current item's
     * position in the loaded list, looked up by item and then by uri. For example, if the
     * service's index 3 no longer matches and the item is found at 5 in the loaded list, the
     * loaded list's index becomes 5. A service with no playlist simply receives the loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the activity's current one, the index
                // search is skipped, and only the playback state is copied before the handover.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(activeIndex),
                            audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = loadedPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the loaded playlist's own current index
                    // as it was.
                    if (loadedPlaylist.isValidIndex(activeIndex)) {
                        loadedPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.loadState = 0;
        }
    }

    /**
     * Tints the player controls. A color of -1 takes the tint from the toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, id));
                mainTint = swatchColor;
            }
        } else {
            mainTint = swatchColor;
        }
        accentTint = mainTint;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, id), mainTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mainTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mainTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mainTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mainTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mainTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mainTint, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators use the accent tint
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mainTint);
        }
    }

    /**
     * The checks run in order and each failure shows its own toast and stops: external storage
     * mounted, a playlist present, a valid item, not a live stream, and telephony available for a
     * ringtone. The actual work is handed to SetRingtoneService with the item, the playlist's
     * folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached. onStop does not clear this field.
     */
    private void setTotalTime(String trackTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

    /**
     * Marks the track current and reads the item through the adapter. If there is no adapter, no
     * item or no service, only the index changes. Otherwise the service receives the playlist and
     * a play intent for the index, and the activity binds if it is not yet bound, or else redraws.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.loadState = 0;
                audioService.setAutoAdvance(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshPlayerUi take the condition that
                // replaces the title with the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(typeNameRes);
    }

    /**
     * Stores the text in statusText before showing it, so it is saved on recreation and other
     * checks see it even when the view is missing.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Builds an empty playlist that carries the name, current modes and class name, and registers
     * it as the manager's current playlist before starting the service. The intent then passes the
     * resource array ids for files, titles, descriptions and types, and asks for a save after
     * expansion. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio361038_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PREF_PLAYLIST_ID;
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio361038_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361038_track_files);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361038_track_titles);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361038_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361038_track_types);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_SOURCE);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the scroll position. A launch track or pending refresh plays only when the service
     * is stopped, or paused on a different playlist, because && binds tighter than ||. A service
     * paused on this same playlist is not restarted. The flags are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio361038);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because the read defaults to OFF, the playlist and service
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same ordering as getRepeatMode: stored value first, defaulting to SEQUENTIAL, with the
     * playlist, the service and finally SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string must be a RepeatMode constant name, because valueOf throws
     * IllegalArgumentException for any other text.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(valueName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueName = prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(valueName);
        }
        return null;
    }

    /**
     * Reads the index saved by saveListPosition from the activity's default preferences,
     * defaulting to 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist present,
     * the playlist's player state and current index are saved in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service holds a playlist that isSamePlaylist matches with this
     * activity's. Seek, buttons, title and broadcast handling all gate on this.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before Android M, no write-settings grant exists, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone. When no TelephonyManager is
     * returned, telephony counts as available.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh menu item already exists, its action view is expanded at once and the wish is
     * cleared. Otherwise the wish stays set for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        progressWanted = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending wish, so a
     * spinner requested before the menu existed is not shown later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * The seek bar is looked up again each time because onStop clears it. When the service plays
     * this playlist, the bar, title, times and periodic updater are synced from it. Otherwise
     * every control is reset to the no-track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // the current text is empty or no_track, so an error message already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    position = audioService.getDuration();
                    timeString = "0:00";
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                    }
                    setTotalTime(timeString);
                    // Starts repeating process of updating progress bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist is the service's. The time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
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
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save the current playlist to PREF_PLAYLIST_SOURCE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.action.SAVE",
                null, this, Audio361038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_SOURCE);
        Audio361038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the label visible. If the blinker stopped on a hidden phase, the
     * label would otherwise stay invisible.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361038_activity_title);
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
        return themeHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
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
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.loadState = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio361038.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio361038.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio361038.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive returning true guarantees audioService is non-null inside this
                // branch.
                boolean isSamePlaylist = isPlaylistActive();
                if (isSamePlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio361038.this, audioService.getClass());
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
                    }
                }
            } else if (id == R.id.next) {
                boolean isSamePlaylist = isPlaylistActive();
                if (isSamePlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio361038.this, audioService.getClass());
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
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode nextMode = null;
                switch (getRepeatMode()) {
                    case OFF: {
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_ASK_RINGTONE_PERM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ASK_RINGTONE_PERM, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_ASK_NOTIFICATION_SOUND_PERM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ASK_NOTIFICATION_SOUND_PERM, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_ASK_ALARM_SOUND_PERM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ASK_ALARM_SOUND_PERM, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        // When the built text is empty, a listening_to line naming the accent
                        // color's label is shared instead.
                        String shareMessage = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null) {
                                shareMessage = buildNowPlayingText(playItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            MivorioThemeColors.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            // Only records the item and shows the progress dialog. The lookup
                            // itself starts in onPrepareDialog, which also runs again when the
                            // dialog is restored after rotation.
                            pendingTrackInfoItem = playItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Builds a deferred play request for this track and lets the cache service fire it
                // after the download. Each PendingIntent gets a fresh request code from
                // IdGenerator.next(), because PendingIntents with equal intents and equal codes
                // would be matched to one another. The play intent also carries a nested
                // PendingIntent that reloads the stored playlist.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            int playPendingRequestCode = IdGenerator.next();
                            // This refers to the same playlist object, not a copy. Only its id is
                            // read.
                            Playlist playlistCopy = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio361038_PlaylistManager.prefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", itemTitle);
                            }
                            Intent initIntent = Audio361038_PlaylistManager
                                    .buildLoadIntent(this, PREF_PLAYLIST_SOURCE);
                            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), initIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    playPendingRequestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // When bound, the cache service is called directly. Otherwise a
                                // DOWNLOAD intent with the uri, the autoplay flag and the deferred
                                // play intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped silently.
                        // The uri is queued directly or by intent, depending on whether the cache
                        // service is bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service. Without it, nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pausing applies only when the row is the current track of the playlist the
                    // service is playing. A pause on any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            boolean isCurrentItem = playlist.isCurrentIndex(position);
                            if (isCurrentItem) {
                                audioService.loadState = 0;
                                audioService.setAutoAdvance(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, Audio361038.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            boolean isCurrentItem = playlist.isCurrentIndex(position);
                            if (isCurrentItem) {
                                audioService.loadState = 0;
                                audioService.setAutoAdvance(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, Audio361038.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_RESET: {
                    // Resets a track's saved position to 0. For the playing track, the service
                    // also seeks to 0. For another track, only the cache record changes, and that
                    // requires the bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean updateDisplay = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.loadState = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.uriAt(position), 0);
                            }
                            updateDisplay = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.uriAt(position), 0);
                            updateDisplay = true;
                        }
                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent.
                case MENU_GROUP_DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361038_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = MivorioThemeColors.getDefault(this);
        }
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Either a visible info dialog or a pending lookup counts as showing, which later
            // forces the playlist load's maximum age to 0.
            trackInfoShowing = wasShowingTrackInfo =
                    savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean(EXTRA_PROGRESS_WANTED);
            refreshAvailable = savedInstanceState.getBoolean(EXTRA_REFRESH_AVAILABLE);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // A screen made again, as after a turn, does not play the launch's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh never carries over from a previous instance. Only the flags restored above and,
        // on a fresh start, the intent's track survive.
        refreshPending = false;
        // While the manager is already loading, no new request is issued, and only the flags and
        // spinner are restored.
        if (!Audio361038_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361038_track_types,
                    R.array.Audio361038_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 when a track info
                // dialog was open or pending.
                long maxAgeMS = 86400000L;
                if (trackInfoShowing || wasShowingTrackInfo) {
                    maxAgeMS = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PREF_PLAYLIST_ID;
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audio361038_track_files,
                        R.array.Audio361038_track_titles,
                        R.array.Audio361038_track_descriptions,
                        R.array.Audio361038_track_types
                );
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // A playlist that cannot be expanded is built in place, so refreshList runs
                // immediately without a broadcast round trip.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361038_track_types,
                        R.array.Audio361038_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio361038_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        Audio361038.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio361038.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio361038.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading, artistLine;
                TextView artistText;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                final View albumHeading, albumLine;
                TextView albumText;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                final View yearHeading, yearLine;
                TextView yearText;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading, shoutcastLine;
                TextView shoutcastText;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading, descriptionLine;
                TextView descriptionText;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // Scrolling must wait until the text is laid out. Scrolling at once
                            // would have no content height to scroll within.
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
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // A live stream whose uri matches lastBadHtml, or is null, gets an empty result
                // straight away instead of a network lookup.
                if (pendingItem.source.isLiveStream()) {
                    String uri = pendingItem.uri;
                    if (isDifferentFromLastBad(uri)) {
                        pendingTrackInfoItem = pendingItem;
                        Audio361038RemoteInfoListener loadListener = new Audio361038RemoteInfoListener(this, pendingItem);
                        StreamInfoTask remote = new StreamInfoTask(loadListener);
                        trackInfoTask = remote;
                        remote.execute(new String[]{uri});
                    } else {
                        showTrackInfo(pendingItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    Audio361038TrackInfoListener listener = new Audio361038TrackInfoListener(this, pendingItem);
                    AssetInfoTask asset;
                    if (pendingItem.isAsset()) {
                        asset = new AssetInfoTask(listener);
                        trackInfoTask = asset;
                        try {
                            String uri = pendingItem.uri;
                            // Asset tracks are stored under the playlist's audio folder, when one
                            // is set. For example, folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3". A pending request restored before the playlist is
                            // back opens the track at the assets root.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset, and also when the
                            // asset is stored compressed in the package. The catch then clears the
                            // lookup and posts an empty result.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            asset.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio361038EmptyTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read from the item's
                        // uri by the file task.
                        FileInfoTask file = new FileInfoTask(listener);
                        trackInfoTask = file;
                        file.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, such as after a cancel, an error result is posted instead
                // of a lookup.
                if (handler != null) {
                    handler.post(new Audio361038TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[]
                                                   grantResults) {
        switch
                (requestCode) {
            case REQUEST_CODE_ASK_RINGTONE_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_ASK_NOTIFICATION_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ASK_ALARM_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio361038_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long stalePlaylistTime = 24 * 3600 * 1000;
                loadPlaylistWithMaxAge(stalePlaylistTime);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem pendingTrackInfo = pendingTrackInfoItem;
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfo);
        }
        savedInstanceState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO,
                trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_PROGRESS_WANTED, progressWanted);
        savedInstanceState.putBoolean(EXTRA_REFRESH_AVAILABLE, refreshAvailable);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, messageFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter messageFilter = new IntentFilter(
                    "com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, messageFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter messageFilter = new IntentFilter(
                    "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            messageFilter.addAction(
                    "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageFilter.addAction(
                    "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageFilter.addAction(
                    "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            messageFilter.addAction("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, messageFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blinking starts again when the player service reconnects
        resetTimeBlink();
        if (playlistExpandable && !Audio361038_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind that has not yet connected must also be unbound, or the connection would
        // stay registered after the activity stops.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the field, takes
     * the stored modes, is synced to the service and redraws the list. A missing stored playlist
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be worked out before the field is replaced. Because && binds tighter
                // than ||, a missing service means not the same, while a service with no playlist
                // counts as the same. When the flag is true the service is therefore non-null at
                // the later setPlaylist call.
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio361038_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager. The
                    // expanded branch below skips this because the expand request already asked
                    // for a save.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio361038_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf rejects
                // any other text. Only ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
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
     * Mirrors the player service's broadcasts onto the controls. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                // The service must send a PlaybackState constant name, since valueOf rejects a
                // missing or unknown one. Preparing shows pause and zero time, Stopped resets,
                // Playing resyncs everything, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // After a stop, a real track title is blanked, while an existing no_track
                        // text is left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect the play state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text blanks a real
                // title rather than showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache states of the playlist's items with the cache and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, set by cacheConnection before execute. Its playlist and services
         * are read from the background thread.
         */
        Audio361038 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                // File checks run only when caching is enabled. With it off, verified stays false,
                // so kept entries lose their downloaded mark and downloaded entries drop to NONE.
                boolean expireOfflineItems = NetworkUtils.isCachingEnabled();
                boolean queueAllowed = NetworkUtils.isAutoDownloadEnabled();
                changed = false;
                if (audio.audioService != null) {
                    boolean isPlayingCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // isCurrentItem only counts together with isPlayingCurrentPlaylist, so when
                    // another playlist is playing no entry here is treated as current.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = audio.playlist.size();
                    for (int index = 0; index < audioCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = audio.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem item = audio.audioCacheService.getItem(uri);
                                if (item.keep) {
                                    boolean verified = false;
                                    if (expireOfflineItems) {
                                        verified = audio.cachedFileExists(item.fileName);
                                    }
                                    if (!verified) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = false;
                                    if (expireOfflineItems) {
                                        verified = audio.cachedFileExists(item.fileName);
                                    }
                                    if (verified) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                if (queueAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                        audio.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark left on a track that is not the
                                    // one currently playing from this playlist is reset to
                                    // STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run. Play states are left as
                    // they are because there is nothing to compare them with.
                    changed = false;
                    int audioCount = audio.playlist.size();
                    for (int index = 0; index < audioCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = audio.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem item = audio.audioCacheService.getItem(uri);
                                if (item.keep) {
                                    boolean verified = false;
                                    if (expireOfflineItems) {
                                        verified = audio.cachedFileExists(item.fileName);
                                    }
                                    if (!verified) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = false;
                                    if (expireOfflineItems) {
                                        verified = audio.cachedFileExists(item.fileName);
                                    }
                                    if (verified) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (audio.playlist != null) {
                    AudioCacheService service = audio.audioCacheService;
                }
            }
            // Returns true when any cache record changed. onPostExecute redraws the list only in
            // that case.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
