/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. A loaded or expanded
 * playlist never travels in a broadcast: only its id is sent, and the object is parked in the
 * static sharedPlaylist. Later EXPAND and SAVE requests read sharedPlaylist as their input, so a
 * load, an expand or setSharedPlaylist must come first. Every status change goes through
 * setStatus, which also writes it to shared preferences, so the static is* helpers can answer
 * without a service instance. CANCEL is acted on in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading and around expanding.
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

public class Audio361040_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the four action names and, through BROADCAST_PREFIX, of every broadcast
     * name; getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app819171.Audio361040.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Action to load a local playlist
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand a local playlist
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save a local playlist
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel an ongoing loading or expanding of a playlist
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the broadcast that is sent when a playlist is successfully loaded
     */
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Name of the broadcast that is sent when a playlist could not be loaded
     */
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Name of the broadcast that is sent when a playlist is expanded
     */
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Name of the broadcast that is sent when a playlist is saved
     */
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Name of the broadcast that is sent when an error occurs
     */

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The filename to load, expand, and/or save.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age a playlist can be in order to still be loaded. Older playlists will not be loaded.
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The id of the playlist that is returned by a successful call to load or expand a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status of this manager at the time a broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";

    /**
     * A boolean flag that causes a playlist to be saved after being expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The resource id of the array of resources that contains the list of filenames
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id of the string array of titles, handed to the expander together with the files,
     * descriptions and track types arrays; an absent extra reads as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of the shared preferences file to use to store the status of this manager
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361040.PlaylistManager";

    /**
     * The preference label for the status of this manager
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Last value given to setStatus, for this instance only. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread. Static callers use readStatus
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker after loading and before
     * expanding; once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the current expand, kept so that the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Hand-off point for playlist objects: broadcastLoaded, broadcastExpanded and
     * setSharedPlaylist write it, and EXPAND and SAVE read it as their input.
     */
    private static volatile Playlist sharedPlaylist;

    public Audio361040_PlaylistManager() {
        super("Audio361040_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies that check only
     * when maxAge is positive. An intent with no max age extra gets 86400000 ms (24 hours)
     * instead.
     */
    static Intent buildLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio361040_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    /**
     * Keeps the field and the stored preference in step; this is the only place in the class that
     * assigns status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Stores the playlist before sending, so a receiver holding the id can fetch the object
     * through getSharedPlaylist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when loadPlaylist returns null without a cancellation; EXTRA_STATUS carries the reason,
     * such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either id may be null and is then left out. Every caller sets the status just before calling
     * this, so EXTRA_STATUS names the failure.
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

    /**
     * Returns null when loading is cancelled, fails, finds a stale file or throws; the reason is
     * left in status, except for cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so age is measured from the moment
                // the load started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING;
                // onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // With maxAge 5000, now 10000 and timestamp 4000 give an age of 6000, which is
                // past the limit, so the result is STALE and null. A timestamp later than now
                // gives a negative age, which is also stale.
                long age = now - loader.timestamp;
                if (maxAge > 0L &&(age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh file is converted, so a stale one never reaches AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name; saveStatus always stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each is* helper tests the persisted status, not the instance field, so it works from any
     * component without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller sends a broadcast
     * whose receiver might call readStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets a caller supply the input for a later EXPAND or SAVE without loading a file.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast, and the loader is left as it was.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load; onDestroy leaves this loader alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, since every broadcast helper uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish at teardown, while a pending or running load is
        // marked CANCELLED and an expansion is cancelled.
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
        if (intent == null) {
            return;
        }

        Playlist playlist;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports the work while it runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation outranks the result: even a playlist that did load is reported as
            // CANCELLED_LOADING through an error broadcast, not as LOADED. A cancelled expander
            // left from an earlier expand counts here too.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                broadcastNotLoaded(filename);
            } else {
                broadcastLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input comes only from sharedPlaylist, so an earlier load, expand or
            // setSharedPlaylist must have supplied it.
            final Playlist source = getSharedPlaylist();
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front, so the error broadcasts below can name the source.
            final String sourceId = source.id;
            final int filesResId = intent.getIntExtra(Audio361040_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audio361040_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audio361040_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audio361040_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            final String outFile = intent.getStringExtra(Audio361040_PlaylistManager.EXTRA_FILENAME);
            // A save happens only when the flag is set and the name is not empty. A null name
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(outFile) && intent.getBooleanExtra(Audio361040_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only a cancel that arrived before this point stops the expand here; one that arrives
            // during expansion is caught by the isCancelled check below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the source's id and title here and its description,
                    // artwork, artist and link below, so the expanded playlist is built from the
                    // source's own details plus the four resource arrays.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = source.description;
                        expander.artwork = source.artwork;
                        expander.artist = source.artist;
                        expander.link = source.link;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }

            // The order matters. The status and AudioService come first, then the broadcast that
            // stores the result in sharedPlaylist, then the optional save, which moves the status
            // on to SAVING and then to SAVED or ERROR_SAVING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, outFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets the status again, to SAVING or, on bad input, to ERROR_SAVING.
            savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a CANCEL takes effect while
        // the worker is still busy with an earlier request instead of waiting its turn. The queued
        // CANCEL later reaches onHandleIntent, where it does nothing.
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
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
