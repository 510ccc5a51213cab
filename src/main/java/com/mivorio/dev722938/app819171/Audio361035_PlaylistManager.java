/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. A load reads a playlist file, checks its
 * age, and stores the result in the static current playlist. An expand builds a new playlist from
 * that current playlist plus four string-array resources, and can then save it. A save writes the
 * current playlist to a file. Each step also writes a status to shared preferences, so the static
 * is... methods can answer from any context. Cancel is handled in onStartCommand, which flags the
 * running loader or expander and stops the service.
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
 * Manages playlists asynchronously.
 * 
 */
public class Audio361035_PlaylistManager extends IntentService {
	/**
	 * Request actions. createLoadIntent is the only builder for them in this class; intents for
	 * the other actions must set these strings themselves.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; the error and
	 * not-loaded broadcasts also carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.broadcast.ERROR";
	/**
	 * These extra keys lack the Audio361035 segment, so getActionPrefix matches the actions and
	 * broadcasts but not these keys.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Shared preferences file in which the status name is stored under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int. It is used as the
	 * max age only when a load intent has no max-age extra.
	 */
	private static final long MAX_AGE_IN_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static so it outlives each service instance. It is written by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist, and read by expand and save; volatile so that a
	 * write on the worker thread is seen by callers of getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread uses them; loader is also replaced by each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError sends this value, so every path sets
	 * the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only in onStartCommand and checked in onHandleIntent; nothing here clears it.
	 */
	private volatile boolean cancelled;

	public Audio361035_PlaylistManager() {
		// The string becomes the name of the IntentService worker thread.
		super("Audio361035_PlaylistManager");
	}

	/**
	 * Get the intent that can be used to load a playlist.
	 * 
	 * @param context
	 * @param filename
	 * @return the intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent aimed at this class; the null argument means no data URI.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio361035_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		/*
		 * A max age of 0 or less bypasses the age check.
		 */
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Get the common prefix of this service's names.
	 * 
	 * @return the prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev722938.app819171.Audio361035.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio361035_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Get the stored status.
	 * 
	 * @param cw
	 * @return status
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read from preferences rather than the field so these static checks work
		// without a service instance; valueOf throws if the stored string is not a constant name.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Sets the field and then persists it, so readStatus and broadcastError agree.
		this.status = status;
		// Persist the status.
		storeStatus("STATUS", status);
	}

	/**
	 * @param key
	 * @param status
	 */
	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because it runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Get the current playlist - this may be null.
	 * 
	 * @return currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if we are busy expanding a playlist.
	 * 
	 * @param cw
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		// Reads the persisted status, so it reflects the last setStatus of any instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are busy loading or expanding a playlist.
	 * 
	 * @param cw
	 * @return loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if we are busy expanding or saving.
	 * 
	 * @param cw
	 * @return expanding or saving
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this, and onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any current load operation, unless we are saving.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any current expand operation.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service after its process has gone
		// away.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day limit, while createLoadIntent always sends 0,
			// which turns the age check off.
			final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_IN_MILLISECS);
			Playlist loadedPlaylist = null;
			// A null or empty filename ends the load with ERROR_LOADING before any file is opened.
			if (filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// This check runs after the load, so a playlist that was read is dropped and reported
			// as CANCELLED_LOADING. By this point loadPlaylist may already have set FRESH and
			// passed the playlist to AudioService.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status set by loadPlaylist gives the reason for a null result, for example
			// STALE, NOT_FOUND or ERROR_LOADING.
			if (loadedPlaylist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			// broadcastLoaded also makes this the current playlist.
			broadcastLoaded(filename, loadedPlaylist);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
			// partway through the expand.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that does not exist, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, but
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveFlag = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field so that onStartCommand and onDestroy can cancel it
					// during expand.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res
								.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.artwork = playlist.artwork;
						expander.genre = playlist.genre;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation wins even if expand returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// The order is status, then AudioService, then the broadcast, which updates
				// currentPlaylist. A save after that overwrites the status with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Tell the AudioService the playlist has been expanded.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastExpanded(expandedPlaylist);

				if (saveFlag) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist is passed through, and savePlaylist reports it as
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	/**
	 * @param filename
	 * @param maxAgeInMillisecs
	 * @return playlist
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMillisecs) {
		// A fresh loader for each load, kept in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent reading the file does not count
				// toward the age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The stored playlist is stale if it is older than the
					// maximum age. A negative age (timestamp in the future) is
					// treated as stale too.
					long elapsedTime = nowMillisecs - loader.timestamp;
					// Example with max 86,400,000: a timestamp 90,000,000 ms before now gives an
					// elapsed time greater than the max, so the playlist is STALE; a timestamp 1
					// ms after now gives -1, also STALE.
					if (maxAgeInMillisecs > 0
							&& (elapsedTime < 0 || elapsedTime > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Status becomes FRESH only after toPlaylist returns, so a failure in it
					// leaves LOADING and is reported by the IOException branch.
					final Playlist playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. While the status is
			// SAVING, onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns early so the error status and broadcast below run only on bad input or
				// an IOException.
				return;
			} catch (final IOException ignore) {
				ignore.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param filename
	 * @param loadedPlaylist
	 */
	private void broadcastLoaded(final String filename, final Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sendBroadcast so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = loadedPlaylist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}

	}

	/**
	 * @param loadedPlaylist
	 */
	private void broadcastExpanded(final Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as broadcastLoaded: the current playlist is updated before the
			// broadcast goes out.
			currentPlaylist = loadedPlaylist;
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * @param filename
	 */
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at call time, which is why callers set it first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (intent != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// checks.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
