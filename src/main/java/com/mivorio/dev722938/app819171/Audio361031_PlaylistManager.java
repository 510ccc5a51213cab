/*
 * Runs playlist work on the IntentService's worker thread: it loads a stored playlist by filename,
 * expands the current playlist from string-array resources, or saves a playlist to a file, chosen
 * by the request's action. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers such as getStatus and isLoading can read progress from any
 * Context. Results go out as local broadcasts carrying the status name, filename or playlist id.
 * Successful loads and expansions replace the static current playlist that SAVE and EXPAND later
 * act on, and CANCEL is handled early in onStartCommand.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio361031_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from the main thread in onDestroy and broadcasts,
     * hence volatile; it mirrors the value stored under the "STATUS" preference key.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread; once true it stays
     * true for this service instance, so later LOAD and EXPAND requests in the same instance
     * report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that onDestroy and onStartCommand can mark the operation in
     * flight as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance; it is replaced by broadcastPlaylistLoaded
     * and broadcastPlaylistExpanded, and it is the input to SAVE and EXPAND requests.
     */
    private static volatile Playlist currentPlaylist;

    public static final String ACTION_PREFIX = "com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.";
    public static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361031.PlaylistManager";

    // Extras use a prefix without the component name
    private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app819171.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them;
     * each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    public Audio361031_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio361031_PlaylistManager");
    }

    /**
     * Reads the persisted status, so EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * An explicit intent for this service; a maximum age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without the extra would get the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio361031_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; except on cancellation it sets a status that onHandleIntent then puts into the
     * NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before opening, so the age is measured from the start of this request rather
            // than from when reading finished.
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);

            // A cancelled load returns without setting a status; onHandleIntent then detects the
            // cancellation and records CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // Opening or reading has been stopped
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long playlistAge = now - playlistStore.timestamp;

            // Example: with maxAgeMsecs 86,400,000 (one day) and a timestamp 90,000,000 ms before
            // now, the age exceeds the limit and the result is STALE; a negative age from a future
            // timestamp is also STALE, and maxAgeMsecs 0 skips the test.
            if ((maxAgeMsecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMsecs))) {
                // Playlist is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, so callers can ask before any request
     * has run.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left running rather than marked cancelled; an
        // active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

     @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFilename;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is validated, so observers see LOADING even for a request
            // that fails immediately.
            setStatus(PlaylistStatus.LOADING);

            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // One day (86,400,000 ms) applies only when the intent has no max-age extra.
            long maxAgeMsecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            boolean ok = (playlistFilename != null) && !"".equals(playlistFilename);
            if (!ok) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMsecs);

            // The cancel check comes before the null check, so a cancelled load is reported as an
            // ERROR broadcast with CANCELLED_LOADING instead of a NOT_LOADED broadcast.
            if (cancelled || (playlistStore != null) && playlistStore.isCancelled()
                    || (playlistExpander != null) && playlistExpander.isCancelled()) {
                // Abandoned playlist work!
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // The receiver learns why from EXTRA_STATUS, which loadPlaylist set to STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(newIntent);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(playlistFilename, playlist);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static current playlist holds; a null playlist or a null or empty
            // filename ends in ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), playlistFilename);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the last loaded or expanded playlist, so a LOAD must have
            // succeeded first.
            Playlist currentPlaylist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Status is already "expanding"
            String playlistID = currentPlaylist.id;

            int fileNamesResID = 0;
            int titlesResID = 0;
            int descriptionsResID = 0;
            int trackTypesResID = 0;
            String filename = null;
            boolean saveAfterExpand = false;

            // All four array IDs are required; Resources.getStringArray throws
            // Resources.NotFoundException for an ID with no array, such as the default 0.
            fileNamesResID  = intent.getIntExtra(EXTRA_FILES_RES_ID, fileNamesResID);
            titlesResID  = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResID);
            descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
            trackTypesResID  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename still passes the empty-string test, so with the flag set the save
            // is attempted and savePlaylist reports ERROR_SAVING after the EXPANDED broadcast.
            saveAfterExpand = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            boolean ok = false;
            // Checked before any resource work so a CANCEL that arrived earlier skips the
            // expansion entirely.
            if (cancelled) {
                // Reported here, and nothing more is done
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                Resources r = getResources();
                ok = r != null;
                if (ok) {
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    ok = playlistExpander != null;
                }

                if (ok) {
                    String[] fileNames = r.getStringArray(fileNamesResID);
                    String[] titles = r.getStringArray(titlesResID);
                    String[] descriptions = r.getStringArray(descriptionsResID);
                    String[] trackTypes = r.getStringArray(trackTypesResID);

                    // The expanded playlist keeps the metadata of the playlist it came from; only
                    // the tracks come from the resource arrays.
                    playlistExpander.description = currentPlaylist.description;
                    playlistExpander.genre = currentPlaylist.genre;
                    playlistExpander.artist = currentPlaylist.artist;
                    playlistExpander.artwork = currentPlaylist.artwork;
                    expandedPlaylist = playlistExpander.expand(
                            fileNames, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel that arrives while expand runs is seen here and wins over a playlist that
            // was still built.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                // Abandoned playlist work!
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // Order matters: AudioService is told first, then the broadcast replaces the current
            // playlist, then the optional save writes the expanded result.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }

                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so cancellation reaches work already
     * running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy cancelling any remaining
            // expander; the intent is still passed to super, where onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Reports the status current at the time of sending, and adds the filename or playlist id only
     * when given.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing the loaded playlist here makes it the input for later SAVE and EXPAND
        // requests.
        currentPlaylist = playlist;
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the original, so a following EXPAND would start from the
        // expanded one.
        currentPlaylist = playlist;
        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(newIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Each check runs only if the previous one passed; any failed check or an IOException from
     * save ends in ERROR_SAVING with an error broadcast naming the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = playlist != null;
        if (ok) {
            ok = filename != null;
        }
        if (ok) {
            ok = !"".equals(filename);
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
        }
        if (ok) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
