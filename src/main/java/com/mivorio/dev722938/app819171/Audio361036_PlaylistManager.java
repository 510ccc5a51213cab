/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. LOAD reads a stored playlist through a
 * PlaylistLoader and accepts it only within a maximum age. EXPAND builds a fuller playlist from
 * four string-array resources, using the current playlist's metadata. SAVE writes the current
 * playlist to a file. The static current playlist passes results between these steps: a successful
 * load or expand replaces it, and expand and save read it. Every status change is also written to
 * private shared preferences, so other components can poll it through the static status helpers.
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

public class Audio361036_PlaylistManager extends IntentService
{
    /**
     * Shared by all service instances and callers. setCurrentPlaylist and each loaded or expanded
     * broadcast replace it, and the EXPAND and SAVE actions read it, so a save before any load
     * gets null and ends as ERROR_SAVING.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. The broadcasts put its name in their
     * STATUS extra and onDestroy checks it, so setStatus has to run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current request are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix shared by the action strings this service handles and broadcasts.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.";
    }

    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist; an
     * intent without that extra gets a 86,400,000 ms (24 hour) limit instead.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                "com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.LOAD",
                null,
                context,
                Audio361036_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio361036_PlaylistManager()
    {
        super("Audio361036_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects whichever service instance wrote last, even after
     * that instance has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev722938.app819171.Audio361036.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as busy loading here and also as saving in isSaving, because an expand can
     * end with a save.
     */
    static boolean isBusyLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the stored value in step. storeStatus writes synchronously, so static
     * readers on other threads see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service stops, an unfinished loader is marked cancelled unless the status is
     * SAVING, which leaves a loader that is writing a file alone. An unfinished expander is always
     * cancelled.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && fileLoader != null)
        {
            if(fileLoader.isPending() || fileLoader.isRunning())
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, which handles queued intents one after another, so only one
     * request uses fileLoader or expander at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before reading, so isBusyLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename reads nothing and ends as ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, through the service flag or either
                    // worker object. A cancelled run becomes CANCELLED_LOADING even if a playlist
                    // came back.
                    if(!this.cancelled &&
                            (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // A null result covers STALE, NOT_FOUND and ERROR_LOADING; receivers
                            // tell them apart by the STATUS extra.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.EXPAND".equals(action))
            {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static current playlist; when none exists, the request ends as
                // ERROR_EXPANDING with neither filename nor playlist id in the broadcast.
                Playlist playlistToExpand = getCurrentPlaylist();

                if(playlistToExpand != null)
                {
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(
                            "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int subtitlesId = intent.getIntExtra(
                            "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(
                            "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist then rejects the missing name with ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion ends the request here without reading
                    // any resources.
                    if(this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else
                    {
                        expandedPlaylist =
                                expandPlaylist(playlistToExpand, filesId, titlesId, subtitlesId, typesId);
                    }
                    // After expansion, only the expander's own cancellation is checked.
                    // onStartCommand cancels the expander whenever it sets the service flag.
                    if(this.expander == null || !this.expander.isCancelled())
                    {
                        if(expandedPlaylist != null)
                        {
                            // Order matters: status first, then AudioService, then the broadcast,
                            // which makes the expanded playlist current, then the optional save of
                            // that same playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if(saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current. savePlaylist sets SAVING again and reports
                // ERROR_SAVING for a null playlist or a missing filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME"));
            }
            else if("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
     * CANCEL takes effect while an earlier request is still running. The CANCEL intent is still
     * passed to super, so it is also queued and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.action.CANCEL"
                .equals(intent.getAction()))
        {
            cancelled = true;
            if(fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, compares its timestamp with a time taken before opening, and converts it
     * only if it is young enough. Example with the default 86,400,000 ms: saved 2 h ago gives age
     * 7,200,000, so it is FRESH and returned; saved 25 h ago gives 90,000,000, so it is STALE and
     * null is returned. A timestamp later than now gives a negative age, which is STALE unless the
     * max age is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if(fileLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    // a max age of zero or less accepts a playlist of any age
                    long age = now - fileLoader.timestamp;
                    // Only an accepted playlist reaches AudioService and gets the FRESH status.
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        result = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(fileLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a loader that wraps the playlist and replaces the fileLoader field; the
     * SAVING status keeps onDestroy from cancelling it. A null playlist, a null or empty filename,
     * or an IOException each end as ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean ok = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Copies the playlist's id, title, artist, artwork, album and genre into a new expander,
     * passes it the four resource arrays and builds the result. It returns null when getResources
     * returns null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int subtitlesId,
                                    int typesId)
    {
        Playlist result = null;
        Resources res = getResources();
        if(res != null)
        {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if(expander != null)
            {
                String[] tracks = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] subtitles = res.getStringArray(subtitlesId);
                String[] types = res.getStringArray(typesId);
                expander.artist = playlist.artist;
                expander.artwork = playlist.artwork;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                result = expander.expand(tracks, titles, subtitles, types).build();
            }
        }
        return result;
    }

    /**
     * The STATUS extra lets receivers tell a stale, missing or unreadable file apart.
     */
    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Extras are added only when non-null: load and save errors pass a filename, and expand errors
     * pass a playlist id when one exists.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist gets the
     * new one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously on the calling thread; getStatus parses the stored enum name
     * back.
     */
    private void storeStatus(String field, PlaylistStatus status)
    {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev722938.app819171.Audio361036.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putString(field, status.name());
                ed.commit();
            }
        }
    }
}
