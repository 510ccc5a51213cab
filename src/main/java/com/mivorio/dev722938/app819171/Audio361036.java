/*
 * An Android screen that lists an audio playlist and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it, so the
 * service fields are only usable between those two calls. The playlist is built from resource
 * arrays, or, when it is expandable, comes from Audio361036_PlaylistManager; that manager's LOADED
 * and EXPANDED broadcasts replace the playlist field and push it into the player service. Player
 * broadcasts drive the seek bar, time labels, title and play/pause buttons, but only while the
 * service holds the same playlist as this screen. Menu actions send service intents, share text,
 * show a track info dialog filled by background tasks, or set a track as a system sound after
 * permission steps.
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

public class Audio361036 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Static helper shared by every instance of this screen; it is used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean enabled = true;
    /**
     * Last toolbar swatch color received in onToolbarSwatchReady; it becomes the background of the
     * music controls bar.
     */
    private int themeColor;
    /**
     * -1 means no color has been chosen yet; onCreate replaces it with the default, and the share
     * actions use it to look up the label text they fall back to.
     */
    int appColor = -1;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; nearly every use null-checks
     * it because broadcasts and clicks can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * Receives the player broadcasts registered in onStart (state, position, now-playing text,
     * track change, error) and reflects them in the controls bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's playlist, so playback
            // started from another playlist never moves this seek bar or title.
            if (!isCurrentPlaying())
            {
                return;
            }
            String state;
            if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action))
            {
                state = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside the PlaybackState
                // enum and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing resets the position to the start and shows the pause button;
                    // updatePlayButtons(true) gives that result because isCurrentPlaying already
                    // passed above.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar may be null here because onStop clears it, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so the placeholder set by updateUi is kept after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateUi reads the duration and position from the service and restarts the
                    // one-second seekUpdater loop.
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // A paused track makes the current-time label blink; the Preparing, Stopped
                    // and Playing cases stop the blinking through resetTitleBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so row icons follow the player;
                // recyclerView has been set since onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra goes straight into the seek bar and through
                    // TimeFormatter, so it shares the units of audioService.getPosition and
                    // getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                return;
            }
            if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The state variable is reused to hold the new now-playing text.
                state = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. While the service is
                // stopped, any other title is replaced by an empty string, matching the blanking
                // done in the Stopped case.
                if (state == null || state.length() == 0)
                {
                    state = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        state = "";
                    }
                }
                setTrackTitle(state);
                return;
            }
            // A TRACK_CHANGED broadcast leads to no update here; only ERROR replaces the title,
            // and only when it carries a message.
            if (!"com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Connection for the player service, used by both onStart and playTrack. It adopts or hands
     * over the playlist and then plays any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef.get(), which can yield null; the
            // later steps check audioService for that case.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Reached before any playlist handover, so it shows the no-track state whenever the
            // service does not yet hold this screen's playlist.
            updateUi();
            // A track that was paused while the screen was away blinks again, since onStop stopped
            // the blinking.
            if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist, and
                // auto-advance is turned off.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.loadState = 0;
                    audioService.setAutoAdvance(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // The auto-play index from the launch intent is played here because playTrack
                // needs a connected service; it is cleared afterwards so a reconnect does not play
                // it again.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn now because, without saved preferences, the modes can fall
            // back to the service's values.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set when cacheConnection connects; the context menu sends intents to AudioCacheService
     * instead of calling it directly while this is null.
     */
    private AudioCacheService audioCacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Background pass that reconciles each playlist item's cache record with the file on disk and
     * with the player's state, and returns a Boolean telling whether any record changed. The field
     * activity must be set before execute because doInBackground reads everything through it.
     * onStop cancels the task, and the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio361036 activity;
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during the pass takes
                // effect on the next one.
                boolean allowed = NetworkUtils.isCachingEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // isMine tells whether the service plays this playlist; when it does not,
                    // current is the empty item, which matches no row, so no row is treated as the
                    // current track.
                    boolean isMine = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isMine ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends at the first check after cancellation, leaving later items
                    // unchanged.
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(current);
                        // Items without a cache record skip the file checks but can still receive
                        // a play state below if they are the current track.
                        if (activity.audioCacheService.contains(url))
                        {
                            /* Sync the 'keep' flag with whether the cached file still exists */
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A kept item whose file has vanished, or which may no longer be
                            // cached because caching is off, loses its downloaded mark.
                            if (cacheItem.keep)
                            {
                                if (!(allowed && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (allowed && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            /* Start queued downloads, stop items that are no longer playing */
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and never
                            // for live streams or items that cannot be downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isMine || !isCurrentTrack))
                            {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left as it is.
                        if (isMine && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.keep)
                            {
                                if (allowed && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // A kept item whose file is still present needs no change, so
                                    // updated is not set.
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                // Items that are neither kept nor downloaded are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (allowed && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // The flag is autoboxed to a Boolean, which onPostExecute unboxes.
            return updated;
        }
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // A cancelled run, or one that changed nothing, does not redraw the list.
            if (isCancelled() || !updated)
            {
                return;
            }
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Held so onStop can cancel a sync that is still running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection for the cache service. It points the service at the shared cache file, calls
     * mergeAndDelete with this screen's own file name, and only then starts the sync task, so the
     * sync reads the records as they stand after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio361036_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio361036.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // infoLoader is dropped together with the cache connection.
            infoLoader = null;
        }
    };
    /**
     * True between a cache connection and onStop; onStart binds again only when this is false.
     */
    private boolean cacheBound;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; showTrackInfo resets it to 0, and it is saved and restored
     * so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below are filled by showTrackInfo, shown by onPrepareDialog for dialog
     * 2, and saved in the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3), the task for it starts in
     * onPrepareDialog, and it is saved as a Parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    AssetLoadTask infoTask;
    /**
     * A URL compared by isNotLastBad; when a live stream's URL equals it, the info dialog is shown
     * without fetching. It is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager; this drives the JSON
     * load in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean refreshPending;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the menu item existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean refreshVisible;
    /**
     * Whether the refresh menu item is kept at all; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private InfoLoader infoLoader;
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending system-sound request carried across the permission steps: 1 ringtone, 2
     * notification, 3 alarm, with -1 meaning none. trackIndex holds the row position for the same
     * request.
     */
    private int requestCode = -1;
    private int trackIndex = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tint colors start as the same translucent white and are replaced by applyColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; it stops onStart from binding twice, and onStop unbinds
     * when either this or serviceBound is set.
     */
    private boolean bindPending = false;
    /**
     * The show flags decide which context menu and options menu entries are offered and honoured.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    /**
     * Alternates on each blink tick between showing and hiding the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread; the info task
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to play from the launch intent's AutoPlayTrack extra; -1 means none, and it is consumed
     * by refreshList or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Tick action for the blink helper: it flips the current-time label's visibility on each tick.
     * Pauses start the blinking and resetTitleBlink stops it.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
     * is playing; the loop ends on its own once playback stops, the service is cleared, or seekBar
     * is null.
     */
    private Runnable seekUpdater = new Runnable()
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
                int position = audioService.getPosition();
                String timeString;
                // -1 means the service has no position; the seek bar receives it unchanged, and
                // the framework clamps it to the bar's minimum, while the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Builds the share sentence for an item. Album, artist and year join in that order inside
     * parentheses, and a remote item's URI is appended; e.g. title Song, no album, artist Band,
     * year 1999 gives "Song (Band, 1999)". An item without a title yields its URI alone.
     */
    private String describeItem(AudioItem item)
    {
        String itemString = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    itemString = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                itemString = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemString = title + " (";
                    if (hasAlbum)
                    {
                        itemString += album;
                        if (hasArtist)
                        {
                            itemString += ", " + artist;
                        }
                        if (hasYear)
                        {
                            itemString += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemString += artist;
                        if (hasYear)
                        {
                            itemString += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemString += year;
                    }
                    itemString += ")";
                }
                if (item.isRemote())
                {
                    if (itemString.length() > 0)
                    {
                        itemString += " ";
                    }
                    itemString += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemString);
    }
    /**
     * Stores the pending request, then either asks for storage permission (explaining first when
     * Android suggests it) and returns, or, with permission already held, sets the sound at once
     * and clears the pending request. A permission answer arrives in onRequestPermissionsResult
     * with the same request code.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex)
    {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                         // The cancel button reaches the default branch, because showConfirmDialog
                         // gives the same listener to both buttons.
                         switch (which)
                         {
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio361036.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    Audio361036.this.requestCode
                                );
                                break;
                            default:
                                Audio361036.this.requestCode = -1;
                                Audio361036.this.trackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio361036.this.requestCode = -1;
                        Audio361036.this.trackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // The pending request is kept so onRequestPermissionsResult can finish it after the
            // system prompt.
            return;
        }
        switch (requestCode)
        {
            case 1:
                setAsSound(this.trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(this.trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(this.trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.requestCode = -1;
        this.trackIndex = -1;
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * maximum age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.LOAD", null, this, Audio361036_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361036_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Called by the info task callbacks with the loaded stream data. The task and pending item are
     * cleared at once; the dialog switch is posted to the main thread, where the progress dialog 3
     * is removed and the info dialog 2 shown. Only the title, stream data and description are set;
     * artist, album and year are blanked.
     */
    void showTrackInfo(AudioItem audioItem, LoadResult audioInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String title = audioItem.title;
                    String extra = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // With the empty result, for example when the URL matched lastBadHtml, only
                    // the item's title and description appear.
                    if (audioInfo != null && audioInfo != LoadResult.empty())
                    {
                        String genre = audioInfo.getSongTitle();
                        if (genre.length() > 0)
                        {
                            // The stream's song title is placed two line breaks below the item
                            // title.
                            title = title + lineSeparator + lineSeparator + genre;
                        }
                        extra += getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        extra += getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + lineSeparator;
                        extra += getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + lineSeparator;
                        extra += getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + lineSeparator;
                        extra += getString(R.string.metadata_bitrate, audioInfo.bitrate);
                    }
                    trackTitle = title;
                    trackShoutcast = extra;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(audioItem.uri);
                }
            });
        }
    }
    /**
     * Shuffle on keeps the current icon and tints it active; any other mode restores the plain
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            Drawable drawable;
            switch (shuffle)
            {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's copy, saves it under
     * PLAYLIST_MODE, and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's copy already has the local order, as when both are the same
                // object that was just shuffled, it is not shuffled a second time; a copy in a
                // different order is shuffled on its own.
                boolean shuffled = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (shuffled)
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is in the preferences before the
                // next currentShuffleMode call.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    /**
     * OFF and ALL_TRACKS share the repeat icon and differ only by tint; ONE_TRACK switches to the
     * repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            Drawable drawable;
            switch (repeat)
            {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator, saves
     * the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesHandler).setNegativeButton(android.R.string.cancel, yesHandler).setOnCancelListener(cancelHandler).create().show();
    }
    /**
     * The pause button shows only when loading is true and the service holds this playlist;
     * otherwise play shows. Both views are looked up once and cached, and onStop does not clear
     * them.
     */
    private void updatePlayButtons(boolean loading)
    {
        boolean playing = loading && isCurrentPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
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
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The cache service turns a cached file name into a full path; a missing service or an empty
     * name counts as no file.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }
    /**
     * A null URL gives false, so no stream info fetch is started for it.
     */
    private boolean isNotLastBad(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }
    /**
     * Stores the pending request and asks the user to open the system write-settings screen; the
     * return is handled in onActivityResult under request code 50, which then goes on to the
     * storage permission step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio361036.this.requestCode = -1;
                        Audio361036.this.trackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio361036.this.requestCode = -1;
                Audio361036.this.trackIndex = -1;
            }
        });
    }
    /**
     * Hands a freshly loaded playlist to the player while keeping its place. When the service
     * holds a playlist that differs from this screen's one (callers have already set that field to
     * the loaded playlist), the current index is carried over only if it is the same playlist;
     * otherwise the method returns and the service keeps its own. The player state is copied
     * before the handover.
     */
    private void syncPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo((Object)playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the one
                    // playing; otherwise the playing item is searched in the loaded list, first by
                    // item and then by URI, e.g. a track that moved from row 4 to row 6 resolves
                    // to 6.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, in which case the loaded one is set
            // without any index carry-over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.loadState = 0;
        }
    }
    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }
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
     * Picks the active tint from the swatch, or from the toolbar theme's primary color when
     * swatchColor is -1, and derives the inactive tint from the same theme. It then tints the
     * transport buttons and time labels with the active color and the shuffle and repeat
     * indicators with the inactive one.
     */
    private void applyColors(int swatchColor)
    {
        int primaryTheme;
        if (swatchColor != -1)
        {
            activeColor = swatchColor;
        }
        else
        {
            primaryTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, primaryTheme));
            }
        }
        // Without a toolbar theme attribute both tints stay equal.
        inactiveColor = activeColor;
        primaryTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, primaryTheme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live track, and a phone
     * radio for ringtones; each failure shows a toast and returns. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone needs telephony; notification and alarm sounds are allowed on devices
        // without a phone radio.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    private void setCurrentTimeTotal(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    /**
     * Makes the row current, then fetches the item through the adapter; no adapter or no item
     * means nothing plays. The service receives the playlist with auto-advance off and a play
     * intent with the row index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.loadState = 0;
            audioService.setAutoAdvance(false);
            /* Send a play action to indicate this track should be played */
            Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", trackIndex);
            startService(playServiceIntent);
            // Clearing titleView makes setTrackTitle look the view up again.
            titleView = null;
            // With no connection yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateUi();
            }
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager sound type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int nameRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameRes);
    }
    /**
     * Last text given to setTrackTitle; it is compared with the no-track placeholder to decide
     * whether a title may be overwritten, and it is saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String message)
    {
        statusText = message;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(message);
        }
    }
    /**
     * Builds an empty base playlist with the current modes, stores it in the manager's static slot
     * before sending the intent, then asks the manager to expand the resource arrays into tracks
     * and save the result as JSON. The refresh progress shows until a PLAYLIST_EXPANDED or ERROR
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361036_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio361036/playlist_9";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Playlist basicPlaylist = expander.build();
        Audio361036_PlaylistManager.setCurrentPlaylist(basicPlaylist);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361036_track_files);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361036_track_titles);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361036_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361036_track_types);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361036_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * saved scroll position. A pending auto-play row, or the first row when refreshPending is set,
     * plays only if the service is stopped or paused on another playlist, so audio already playing
     * is never interrupted. The auto-play row is consumed whether or not it played.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361036));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (!refreshPending)
            {
                // With nothing pending, refreshPending is left unchanged.
                return;
            }
            else
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }
    /**
     * Named preference file holding the repeat and shuffle modes; mode 0 keeps it private to the
     * app.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity", 0);
    }
    /**
     * Saved preference first; because savedRepeatMode defaults to OFF when the key is missing, the
     * playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeat = savedRepeatMode();
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffle = savedShuffleMode();
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return repeat;
    }
    /**
     * Same pattern as savedRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return shuffle;
    }
    /**
     * getPreferences(0) is the activity's own private file, separate from getPrefs; with nothing
     * saved the list scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in the activity's own preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * True when the service holds this screen's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isCurrentPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Below Android M the permission is granted at install, so writing settings is always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * answers no.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }
    /**
     * With the menu item present, its action view is expanded at once and the pending flag
     * cleared; otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        }
        else
        {
            refreshVisible = true;
        }
    }
    /**
     * Safe to call before the menu exists; it also cancels any remembered show request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }
    /**
     * Re-finds the seek bar on every call, since onStop clears it. When the service does not hold
     * this playlist the controls are reset to the no-track state; otherwise the bar gets the
     * track's duration and position and the seekUpdater loop starts if playing. The seek listener
     * is installed again on each call.
     */
    private void updateUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean loading = audioService != null && isCurrentPlaying();
            if (!loading)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setCurrentTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces only an empty or placeholder title, so
                // text from a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                /* Set seek bar progress */
                int position = audioService.getPosition();
                String time;
                int duration;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                duration = audioService.getDuration();
                setCurrentTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on this screen's playlist; the label still
                    // follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isCurrentPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * Puts the playlist in the manager's static slot first, then asks the manager service to write
     * it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.SAVE", null, this, Audio361036_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361036_playlist.json");
        Audio361036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops the blinking and leaves the time label visible; without a time view nothing is
     * changed.
     */
    private void resetTitleBlink()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called by the adapter for a tapped row; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with a phone
     * radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtone && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotification)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarm)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShare)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361036_activity_title);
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
    /**
     * Delegates to the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        MivorioActivity.NavigationHelper helper = navigationHelper;
        return helper.canReachParent(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /**
     * Request 50 returns from the write-settings screen: with the permission now granted the
     * pending sound request goes on to the storage step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (this.requestCode != -1 && this.trackIndex != -1)
                    {
                        requestStorageAndSet(this.requestCode, this.trackIndex);
                    }
                }
                else
                {
                    this.requestCode = -1;
                    this.trackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Routes the control bar buttons. Play hands the playlist to the service and plays its current
     * row (0 without a playlist). Previous and next go through the service only when it holds this
     * playlist; otherwise they just move the list's current row without starting audio.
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
                audioService.loadState = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                /* Move to the previous track in the list */
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                /* Move to the next track in the list */
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffle = currentShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeat = currentRepeatMode();
            switch (repeat)
            {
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
    /**
     * The item id carries the row position and the group id the action; an id of -1 and unknown
     * groups go to the base class. Handled groups return true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group)
        {
            case 6: /* track info */
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The fetch itself starts in onPrepareDialog(3), which reads pendingItem.
                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
            break;
            case 1: /* ringtone */
                // Write-settings permission is settled first and storage permission second; each
                // step stores the request code so the later callbacks can finish the same request.
                if (showRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2: /* notification sound */
                if (showNotification)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: /* alarm sound */
                if (showAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: /* share */
                if (showShare)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The share text comes from describeItem; the app label stands in only
                            // when that text is empty.
                            String itemText = describeItem(audioItem);
                            if (itemText.length() == 0)
                            {
                                String title = MivorioThemeColors.getLabel(this, appColor);
                                itemText = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 14: /* play */
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: /* pause */
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    if (isSame && playlist.isCurrentIndex(index))
                    {
                        audioService.loadState = 0;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: /* stop */
                if (audioService != null && playlist != null)
                {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index))
                    {
                        audioService.loadState = 0;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing row the service seeks to 0 and the cached position is cleared too;
            // for any other row only the cached position is reset, which needs the cache service.
            case 18: /* reset position */
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index))
                    {
                        audioService.loadState = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.uriAt(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.uriAt(index), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        /* Update the list so the streaming item has correct state */
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12: /* queue download */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        // Without a bound cache service the download is requested by intent; with
                        // one it is called directly, and the break skips the startService below.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            // Builds a PendingIntent that starts AudioService with PLAY for this row once the
            // download finishes, carrying the playlist id, the manager's action prefix, the title
            // and a nested PendingIntent that reloads the playlist JSON. Each PendingIntent gets a
            // fresh request code from IdGenerator, because requests that differ only in extras
            // would otherwise resolve to one shared PendingIntent.
            case 11: /* download and play */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        int globalIndex = IdGenerator.next(); /* Generate global unique ID for PendingIntent */
                        String title = audioItem.title;
                        Intent playbackIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
                        playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", playlist.id);
                        }
                        playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX", Audio361036_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio361036_PlaylistManager.buildLoadIntent(this, "Audio361036_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playbackIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, globalIndex, playbackIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service starts the download directly; otherwise the same
                        // request travels by intent with AUTOPLAY set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13: /* cancel download */
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: /* delete download */
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
                        }
                        else
                        {
                            audioCacheService.delete(audioItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            default: return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Inflates the controls into the stub, wires the buttons, sets up the list, restores the saved
     * state, and then chooses the playlist source. An expandable playlist is loaded asynchronously
     * through the manager; otherwise it is built from the resource arrays and shown at once. A
     * manager that is already busy is left to finish and report through its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361036_activity_title);
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of giving it the stub's
            // inflated id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1)
        {
            appColor = MivorioThemeColors.getDefault(this);
        }
        boolean isRestoring;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Recreating with an open info dialog or a pending fetch counts as restoring, which
            // passes a max age of 0 to the playlist load.
            isRestoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isRestoring = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            isRestoring = false;
        }
        Intent intent = getIntent();
        // A screen made again, as after a turn, does not play the launch's track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Audio361036_PlaylistManager.isBusyLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361036_track_types, R.array.Audio361036_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, used for a normal launch.
                startPlaylistLoad(!showingTrackInfo && !isRestoring ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio361036/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio361036_track_files, R.array.Audio361036_track_titles, R.array.Audio361036_track_descriptions, R.array.Audio361036_track_types);
                resourceExpander.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // On recreation the expandable and refresh flags come from the saved state, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361036_track_types, R.array.Audio361036_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio361036_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        applyColors(-1);
    }
    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the info task and drops the
     * pending item; dialog 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 3: /* getting track info */
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: /* track info */
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default: dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Shows share as an always-visible action when allowed. The refresh item is kept only when
     * refreshNeeded, and a show request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                if (mi != null)
                {
                    mi.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible)
            {
                showRefreshAction();
            }
        }
        else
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so it does not report to a destroyed screen, and releases the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * The shuffle cases leave handled false, so those items are also passed to the base class; the
     * repeat cases count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before the re-expansion replaces the list, so
            // refreshList can scroll back to it.
            case R.id.refresh:
                /* Save the current index */
                saveListPosition();
                /* Re-expand the playlist */
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text (skipping the placeholder) plus the URI of a
            // remote current item; without a loaded track it describes the playlist's current row,
            // and with no text at all it falls back to the app label.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    String appTitle = MivorioThemeColors.getLabel(this, appColor);
                    shareText = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        /* Remember where we left off */
        super.onPause();
        // Saving here keeps the list position even if the process is ended while the screen is in
        // the background.
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * For dialog 2 each section's heading, divider and text are shown when its field has content
     * and hidden otherwise. For dialog 3 the info fetch for pendingItem starts: stream info for
     * live streams whose URL is not the last bad one, or a local task that reads an asset
     * descriptor or a file path.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                /* Title */
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackTitle != null && trackTitle.length() > 0
                        ? trackTitle
                        : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                /* Artist */
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                if (hasArtist)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                /* Album */
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                if (hasAlbum)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                /* Year */
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasYear)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                /* Shoutcast Data */
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                if (hasShoutcast)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                /* Description */
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackDescription != null && trackDescription.length() > 0;
                if (hasDescription)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout has measured the
                            // description; before that, scrollTo would be clamped to the old
                            // content height.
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
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingItem != null)
            {
                AudioItem item = pendingItem;
                if (item.source.isLiveStream())
                {
                    if (isNotLastBad(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String localFolder = playlist != null ? playlist.folder : null;
                            String assetPath = item.uri;
                            // Assets live under the playlist folder when one is set, e.g. folder
                            // audio and uri a.mp3 give audio/a.mp3.
                            if (localFolder != null && !"".equals(localFolder))
                            {
                                assetPath = localFolder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new InfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new NoPendingRunnable(this));
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                MenuItem submenuItem = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = currentRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(menuItem);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1 to 3 match the ones passed by requestStorageAndSet; a denial or an empty result sets
     * nothing. The pending request is cleared for every code, including ones handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        trackIndex = -1;
    }
    /**
     * For an expandable playlist, the manager's status picks the step: an expanded but unsaved
     * list is expanded again, while a saved one is reloaded if younger than 24 hours; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio361036_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the keys that onCreate reads back. The scroll offset is read from the live dialog view
     * only while the info dialog is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&  trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the playlist, keep
     * the user's repeat and shuffle modes, sync it into the service, and redraw the list and
     * indicators. NOT_LOADED falls back to expanding from resources, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; the service takes the new list only if it had none or
                // was playing the old list.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedPlaylist = Audio361036_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Only the loaded path writes the JSON again; an expansion already saves
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }
                    updateUi();
                    if (audioService != null && isCurrentPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist loadedPlaylist = Audio361036_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.loadState = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Binds the player with a START intent unless a bind is already made or pending, binds the
     * cache service, and registers each receiver once, guarded by null checks. The closing
     * updateUi shows the no-track state until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateUi();
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Undoes onStart: blinking stops (it starts again when the player service reconnects), an
     * expandable playlist is saved unless the manager is already saving, the sync task is
     * cancelled, both services are unbound and the receivers removed. The cached title and seek
     * bar are dropped so the next updateUi finds them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The blinking starts again when the player service reconnects
        resetTitleBlink();
        if (playlistExpandable && !Audio361036_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A swatch of -1 leaves the controls background unchanged, but applyColors still runs with the
     * detail color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailColor)
    {
        if (swatchColor != -1)
        {
            themeColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyColors(detailColor);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Layout used for this screen's content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
