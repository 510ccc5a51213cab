/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll progress through readStatus and the
 * is* helpers. The playlist from the last successful load or expand is kept in a static field, and
 * both expand and save work on it, so a load must succeed before either is useful. Cancel requests
 * are handled on the main thread in onStartCommand, which sets flags that the worker checks after
 * each long step.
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

public class Audio361024_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent, except ACTION_CANCEL, which is acted on
     * in onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this process get them;
     * each is sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Also the SharedPreferences file name; getPrefsName lets other code open the same file that
     * storeStatus writes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361024.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Static so the playlist outlives this service instance, which can be destroyed between
     * requests; written after a successful load or expand and read by expand and save.
     */
    private static volatile Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the main thread in onStartCommand and read by the worker, hence volatile; nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value stored by setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio361024_PlaylistManager() {
        super("Audio361024_PlaylistManager");
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale file; each
     * case except a plain cancel also sets a status that the caller forwards. A maxAge of zero or
     * less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent reading the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or stopped.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }
                long age = now - loader.timestamp;
                // A negative age (a timestamp later than now) also counts as stale; for example,
                // with maxAge 86,400,000 and a file saved 25 hours ago, age is 90,000,000, which
                // exceeds maxAge and gives STALE and a null result.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist is out of date.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    pl = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast; a
     * null filename leaves the filename extra off that broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader in the field; onDestroy does not touch the loader while status
        // is SAVING, so a save in progress is not cancelled.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the value is on disk before the worker moves on and a
     * readStatus call from elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name and, when not null, the filename and playlist id, so
     * receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; it reads preferences on each call, so the
     * is* helpers below reflect the latest setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check; without this extra
     * onHandleIntent uses 24 h, or 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Load and expand work is cancelled on shutdown, but a loader is left alone while status
        // is SAVING so a save can finish.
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

    /**
     * Runs on the main thread while the worker may be busy, so a cancel reaches a running loader
     * or expander at once; the intent then still goes to super and is queued, where onHandleIntent
     * matches no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored first so isLoadingOrExpanding is true for the whole load, including the
            // bad-filename path until ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // A cancel wins over any result: even a loaded playlist is dropped and the outcome is
            // reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so receivers can fetch it at once with
                    // getLoadedPlaylist.
                    loadedPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a setLoadedPlaylist call during expansion cannot change which
            // playlist is expanded.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentId = currentPlaylist.id;
            // Each id must name a string-array resource; a missing extra gives 0, and
            // getStringArray throws for an id that does not exist.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME); // may be null
            // A null filename passes the empty-string test, so save can be true with no filename;
            // savePlaylist then reports ERROR_SAVING after the expand has already succeeded.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                newPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
                return;
            } else {
                if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the current id, title, description, artist, album and
                        // artwork, so the expanded playlist keeps the same identity and metadata;
                        // only the tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.artist = currentPlaylist.artist;
                            expander.album = currentPlaylist.album;
                            expander.artwork = currentPlaylist.artwork;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Checked after expand returns, so a cancel that arrives during expansion discards its
            // result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the static playlist is replaced and the broadcast is
                // sent.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the expanded broadcast, so status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the last load or expand stored; if nothing is stored, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
    }
}
