/*
 * Runs playlist jobs (load from a file, expand with resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. A loaded or expanded
 * playlist goes into a static field that outlives the service; the expand and save actions work on
 * whatever playlist that field holds. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander while queued work is still in progress.
 */
package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361032_PlaylistManager extends IntentService {
    public Audio361032_PlaylistManager() {
        super("Audio361032_PlaylistManager");
    }

    /**
     * Hold the job running on the worker thread so that onStartCommand and onDestroy, which run on
     * the main thread, can mark it cancelled; volatile makes those writes visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static because IntentService stops itself once its queue is empty, so a later expand or save
     * intent reaches a new instance and still finds the playlist here.
     */
    private static volatile Playlist currentPlaylist;

    public static String getPreferenceKeyPrefix() {
        return "com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.";
    }

    private static final String ACTION = "com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.action.";
    private static final String BROADACTION = "com.mivorio.dev722938.app819171.Audio361032.PlaylistManager.broadcast.";

    protected static final String ACTION_LOAD_PLAYLIST = ACTION + "LOAD";
    protected static final String ACTION_EXPAND_PLAYLIST = ACTION + "EXPAND";
    protected static final String ACTION_SAVE_PLAYLIST = ACTION + "SAVE";
    protected static final String ACTION_CANCEL = ACTION + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = BROADACTION + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADACTION + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADACTION + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADACTION + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADACTION + "ERROR";

    static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361032.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
     * without this extra gets the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio361032_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and leaves the status
     * set to tell those cases apart; a cancelled load changes no status here, so it stays LOADING
     * for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when loading began, not from when
                // reading finished.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed loader builds no playlist.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 1000 ms before now with max age 86400000 gives age
                    // 1000, so FRESH; a timestamp after now gives a negative age and is STALE
                    // unless max age is 0 or less.
                    long age = now - loader.timestamp;
                    // A non-positive max age accepts the playlist regardless of its age
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with this saving loader matters because onDestroy leaves
            // the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status persisted by setStatus, which may come from another service instance; a
     * missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts both as loading and as saving, so a caller checking either one sees an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // region Inherited Methods
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a save underway is not cut short on
        // destroy; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds when the extra is absent.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation is checked before the result, so a playlist loaded after a
                    // cancel request is neither stored nor broadcast as loaded.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // change the playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing resource ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename to be non-empty; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's lists before
                                // expand receives the resource arrays; build then produces a new
                                // playlist with the same id.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expand takes precedence over any playlist the
                    // expander built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the expanded broadcast and before the optional save,
                            // so the SAVED or error broadcast from savePlaylist follows EXPANDED.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; with none stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy with an earlier intent, so
        // the cancel reaches the running loader or expander at once instead of waiting in the
        // queue. The call to super still queues the cancel intent, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    // endregion

    // region Private Methods
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are both updated, and commit writes synchronously, so
        // readStatus elsewhere sees the new value once this returns.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status; the filename and playlist id are added only when non-null, so
     * receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    // endregion
}
