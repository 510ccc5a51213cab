/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Each step's status is kept in a volatile field
 * and also in private SharedPreferences, so other components can poll it through the static read
 * helpers. A loaded or expanded playlist is published in a static field, which EXPAND and SAVE
 * later read, so those actions need a prior LOAD or setCurrentPlaylist. A CANCEL request is
 * handled on the main thread in onStartCommand. It flags the active loader or expander and stops
 * the service, and the worker checks those flags after each long step.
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

public class Audio361041_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a CANCEL request and read on the worker thread, hence
     * volatile. Nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    private static final String PREFIX = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager";
    /**
     * Mirrors the stored status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send this
     * field, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist loaded by one request stays available to later EXPAND and SAVE
     * requests and to getCurrentPlaylist callers in the same process.
     */
    private static volatile Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader is active, for reading or writing, so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns null on every failure and leaves the reason in status. It returns a playlist only
     * when the open neither failed nor was cancelled and the age check passes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // Taken before open, so the time spent reading the file does not count toward its age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled open returns without changing status. onHandleIntent then sees the
            // loader as cancelled and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            long age = now - loader.timestamp;
            // A max age of zero or less turns the check off. A negative age means the stored
            // timestamp is later than now, and that is also treated as stale. For example, with a
            // max of 86400000 and a file written 25 hours ago, the age is 90000000, which exceeds
            // the max, so the result is STALE and null.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent publishes it and
            // sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev722938.app819171.Audio361041.PlaylistManager.action.SAVE";

    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L; // 24 hours
    private static final String PLAYLIST_MANAGER_EXTRA_DESCS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_STATUS = "STATUS";

    public static String getPrefix() { return PREFIX; }

    /**
     * Passes a max age of 0, so a file loaded through this intent is never judged stale. An intent
     * that omits the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;
        result = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio361041_PlaylistManager.class);
        result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        result.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    /**
     * Reads the stored status rather than the instance field, so it works from any context even
     * while no service instance exists. It returns UNKNOWN when nothing has been stored yet. The
     * stored string is an enum name written by saveStatus, and valueOf throws for a name that
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        boolean result = currentStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * LOADING and EXPANDING both count here, but SAVING does not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        boolean result = currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. The writer is placed in the loader field so that
     * CANCEL can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOk = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveOk = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saveOk) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, so a broadcast built right after this call reports the same value
     * that is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = playlistManagerPrefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The filename and playlist id extras are added only when they are non-null. The status
        // extra is always present.
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio361041_PlaylistManager() {
        super("Audio361041_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save in progress is not cut short
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        long maxAgeMillis;
        Playlist currentPlaylist;

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so pollers see the request as in progress
            // straight away.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns. A cancel that arrives during the load discards even
            // a successfully loaded playlist, and a cancelled expander from an earlier request
            // also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Qualified with the class name because the local variable of the same name
                    // shadows the static field.
                    Audio361041_PlaylistManager.currentPlaylist = playlist;

                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            // Reached when loading yielded no playlist. The status extra carries the reason, such
            // as STALE or NOT_FOUND.
            Intent broadcast = new Intent();
            broadcast.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
        }
        if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = currentPlaylist.id;
            // Each id defaults to 0, and all four are passed to getStringArray, so the sender must
            // supply all four as valid string-array resources.
            int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean saveAfterExpanding = false;
            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // A missing filename extra is null, and "".equals(null) is false, so the flag alone
            // still enables saving. savePlaylist then rejects the null name and reports
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Resources resources = getResources();
                if (resources != null) {
                    // Seeded with the current playlist's id and title, and given its artist,
                    // artwork, album and genre. The expanded playlist therefore keeps the same
                    // metadata.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander == null) {
                        return;
                    }
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    expander.artist = currentPlaylist.artist;
                    expander.artwork = currentPlaylist.artwork;
                    expander.album = currentPlaylist.album;
                    expander.genre = currentPlaylist.genre;

                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel that lands while expand runs discards the built playlist instead of
            // publishing it.
            if (expander != null) {
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before any save.
                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio361041_PlaylistManager.currentPlaylist = playlist;

                broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // savePlaylist moves status through SAVING to SAVED or ERROR_SAVING, so the stored
            // status no longer reads EXPANDED once this finishes.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

            return;
        }

        if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            currentPlaylist = getCurrentPlaylist();
            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, so it takes effect while an earlier
            // request is still running on the worker. The CANCEL intent is still queued by super,
            // and onHandleIntent ignores it.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
