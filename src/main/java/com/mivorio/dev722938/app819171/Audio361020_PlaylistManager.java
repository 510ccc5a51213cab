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

/**
 * IntentService that loads, saves and expands the shared current playlist on one worker thread,
 * keeping its status in SharedPreferences and reporting results through local broadcasts.
 */
public class Audio361020_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev722938.app819171.Audio361020.PlaylistManager.";
    /** Loads a playlist from a file */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Saves the current playlist to a file */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Expands the current playlist from resource arrays */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Cancels a running load or expand operation */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Used as a prefix for all extras. e.g.
     * <code> String filename =
     *  intent.getStringExtra(EXTRA_FILENAME)</code>
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev722938.app819171.PlaylistManager.extra.";
    /** The name of the extra that indicates the playlist name to load
     * or save to
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** The maximum age of the playlist to load in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** The id of the string array resource that lists the playlist files to expand */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** The id of the string array resource that holds the track titles. The order
     * must match the resource specified by EXTRA_FILES_RES_ID.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** The id of the string array resource that holds the track descriptions. The order
     * must match the resource specified by EXTRA_FILES_RES_ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** The id of the string array resource that holds the track types. The order
     * must match the resource specified by EXTRA_FILES_RES_ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Whether to save the playlist to a file after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** The id of the playlist */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /** The status of the PlaylistManager */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Prefix used for broadcast action names */
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev722938.app819171.Audio361020.PlaylistManager.broadcast.";
    /** Indicates that the playlist was successfully loaded */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** Indicates that the playlist was successfully saved */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Indicates that the playlist wasn't loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** Indicates that the load/save/expanding operation encountered an error */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /** Indicates that the playlist was successfully expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Strips the trailing dot from ACTION_PREFIX, so the preferences file is named after the
     * action prefix without its separator.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1); // Doesn't include final "."
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so after a cancel every later load reports
     * CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING while this instance
     * lives.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** The current playlist */
    private static volatile Playlist currentPlaylist;

    public Audio361020_PlaylistManager() {
        super("Audio361020_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a playlist from this intent loads
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio361020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is missing, or when the file
     * is older than maxAgeMillis; only the FRESH path notifies AudioService.
     */
    private Playlist loadPlaylist(String playlist, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, playlist);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Check to see if the file is too old
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the last status of the PlaylistManager. Returns UNKNOWN
     * when it hasn't seen a status
     * @param context The application context
     * @return The last status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // An empty or null filename, or no playlist, fails at once with ERROR_SAVING and does not
        // create a loader.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The field feeds broadcasts from this instance; the stored copy lets the static
     * isLoading/isSaving checks read the status from any context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously so that readStatus in another component sees the new
                // status immediately.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the current playlist if one is selected.
     * @return The current playlist if one is selected otherwise
     * returns null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks rely on the persisted status, which stays at LOADING, SAVING or EXPANDING if
     * the process dies in the middle of an operation.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled unless it is saving
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running expander is always cancelled
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so readers see it even for intents that
                // fail right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // If we cancelled the operation return now
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set this to be the current playlist
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Broadcast the fact that there was no
                            // playlist that met our criteria
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Keep the playlist id for the broadcasts
                    String playlistId = playlist.id;
                    // A missing extra gives resource id 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and sends an
                    // error broadcast.
                    boolean saveAfterExpanding = !"".equals(saveToFilename)
                            && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // Create an expander for the current playlist
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Set the options we should use when expanding
                            // the playlist items
                            playlistExpander.autoPlay = playlist.autoPlay;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.continuous = playlist.continuous;
                            // Expand the playlist
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                    // If we cancelled the operation return now
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Set the status to be expanded
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current one
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            // Any save result is reported by a separate broadcast after
                            // PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                // Save the playlist
                                savePlaylist(expandedPlaylist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else { // Current playlist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time and would only reach CANCEL after the running work ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
