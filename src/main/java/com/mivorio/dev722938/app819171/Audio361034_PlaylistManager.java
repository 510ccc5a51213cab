/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every state change is written to private
 * SharedPreferences, so other components can poll the status through getStatus and the is…
 * helpers. Loading sets the static currentPlaylist, and expanding and saving read it, so an expand
 * or save needs a successful load or setCurrentPlaylist first. A cancel intent is caught in
 * onStartCommand on the main thread and raises flags that the worker checks after each blocking
 * step.
 */
package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app819171.Playlist.PlaylistExpander;
import com.mivorio.dev722938.app819171.Playlist.PlaylistLoader;
import com.mivorio.dev722938.app819171.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* Loads, expands and saves playlists on a worker thread and reports the
* results through local broadcasts.
*/
public class Audio361034_PlaylistManager extends IntentService {

	/**
	 * Action names that onHandleIntent and onStartCommand dispatch on; only ACTION_LOAD has an
	 * intent factory in this class.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions sent through LocalBroadcastManager, so only receivers in this process see
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys that carry request parameters in and results out; EXTRA_STATUS holds a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev722938.app819171.Audio361034.PlaylistManager";
	/**
	 * Package-visible key under which putStatusPref stores the status name and getStatus reads it.
	 */
	static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read in onDestroy on the main thread; it also becomes
	 * EXTRA_STATUS in error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by a cancel intent and never reset in this class, so later loads and expands on the
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; set by successful loads and expands and by
	 * setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio361034_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored; the stored string goes through
	 * valueOf, so it must be a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_PLAYLIST_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Exposes the preferences file name plus a dot for use as a key prefix.
	 */
	public static String getPrefsKeyPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio361034_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio361034_PlaylistManager() {
		super("Audio361034_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is written completely; only a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// don't cancel the loader while it is saving
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	* This method is invoked on the worker thread with a request to process.
	* Only one Intent is processed at a time, but the processing happens on a
	* worker thread that runs independently from other application logic.
	*
	* @param intent The value passed to {@link
	*               Context#startService(android.content.Intent)}.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted; there is nothing
		// to do then.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			status = PlaylistStatus.LOADING;
			putStatusPref(PREF_PLAYLIST_STATUS, status);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a stored playlist older than 86400000 ms, one day, counts as
			// stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				// Load playlist synchronously (as far as current (i.e. this)
				// thread is concerned)
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation may have arrived on the main thread while loadPlaylist blocked, so
				// all three flags are checked before reporting success.
				if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())) {
					// if neither the service nor the loader or expander was cancelled:
					final Intent broadcastIntent;
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left in status, for example NOT_FOUND,
						// STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A cancelled load is reported as an error broadcast, not as
					// PLAYLIST_NOT_LOADED.
					status = PlaylistStatus.CANCELLED_LOADING;
					putStatusPref(PREF_PLAYLIST_STATUS, status);
					broadcastError(filename, null);
				}
			} else {
				status = PlaylistStatus.ERROR_LOADING;
				putStatusPref(PREF_PLAYLIST_STATUS, status);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			status = PlaylistStatus.EXPANDING;
			putStatusPref(PREF_PLAYLIST_STATUS, status);

			// Resource ids of four string arrays that PlaylistExpander combines into tracks; a
			// missing extra reads as 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename makes this depend only on the boolean extra; savePlaylist later
			// rejects the null name and reports ERROR_SAVING.
			final boolean saveAfter = !"".equals(saveToFileName) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			// Taken from the static field once, so a concurrent setCurrentPlaylist cannot switch
			// playlists partway through the expand.
			Playlist playlistToExpand = currentPlaylist;
			String playlistId = null;

			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				// Checked before any resources are read, so a cancel that came in earlier skips
				// the expand entirely.
				if (cancelled) {
					playlist = null;
					status = PlaylistStatus.CANCELLED_EXPANDING;
					putStatusPref(PREF_PLAYLIST_STATUS, status);
					broadcastError(null, playlistId);
					return;
				} else if (playlistToExpand != null) {
					// Load playlist items synchronously (as far as current (i.e. this)
					// thread is concerned)
					final Resources res = getResources();
					if (res != null) {
						// Kept in the field rather than a local so onStartCommand and onDestroy
						// can cancel it while expand runs.
						playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);
							// Copies the album-level metadata from the loaded playlist onto the
							// expanded one.
							playlistExpander.artist = playlistToExpand.artist;
							playlistExpander.artwork = playlistToExpand.artwork;
							playlistExpander.album = playlistToExpand.album;
							playlistExpander.genre = playlistToExpand.genre;
							playlist = playlistExpander.expand(files, titles, descriptions, types).build();

						}
					}
				}

				// A cancelled expander reports CANCELLED_EXPANDING even if build returned a
				// playlist, and that playlist is discarded.
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					// if expanding wasn't cancelled:
					if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						putStatusPref(PREF_PLAYLIST_STATUS, status);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an ERROR_SAVING broadcast.
						if (saveAfter) {
							savePlaylist(playlist, saveToFileName);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						putStatusPref(PREF_PLAYLIST_STATUS, status);
						broadcastError(null, playlistId);
					}
				} else {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					putStatusPref(PREF_PLAYLIST_STATUS, status);
					broadcastError(null, playlistId);
				}
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				putStatusPref(PREF_PLAYLIST_STATUS, status);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			status = PlaylistStatus.SAVING;
			putStatusPref(PREF_PLAYLIST_STATUS, status);

			// Saves whatever the last load, expand or setCurrentPlaylist left; if that is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are queued for onHandleIntent one at a time, so cancel is handled here on
			// the main thread so it can interrupt the running request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		// The superclass call still queues the cancel intent, which onHandleIntent later ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file opens, is not cancelled, has not failed and is fresh enough. If
	 * cancelled without failing, status stays LOADING and the caller reports the cancel.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistStorage = new PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before open, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStorage.open(this, filename);

				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long playlistAge = now - playlistStorage.timestamp;
					// With maxAge 86400000, a timestamp 1000 ms ahead of now gives age -1000,
					// which counts as STALE. A timestamp 3600000 ms earlier gives age 3600000,
					// which counts as FRESH.
					if (maxAgeMillisecs <= 0 || ((0 <= playlistAge) && (playlistAge <= maxAgeMillisecs))) {
						result = playlistStorage.toPlaylist(this);
						status = PlaylistStatus.FRESH;
						putStatusPref(PREF_PLAYLIST_STATUS, status);
						AudioService.onPlaylistLoaded(result);
					} else {
						status = PlaylistStatus.STALE;
						putStatusPref(PREF_PLAYLIST_STATUS, status);
					}
				} else if (playlistStorage.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					putStatusPref(PREF_PLAYLIST_STATUS, status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				putStatusPref(PREF_PLAYLIST_STATUS, status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				putStatusPref(PREF_PLAYLIST_STATUS, status);
			}

		}
		return result;
	}

	/**
	 * Any path that does not reach saved = true, whether null input, empty name or IOException,
	 * ends in one ERROR_SAVING error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			status = PlaylistStatus.SAVING;
			putStatusPref(PREF_PLAYLIST_STATUS, status);
			// Replaces the field, so during the write onDestroy skips cancelling this loader
			// because status is SAVING.
			playlistStorage = new PlaylistLoader(playlist);
			try {
				if (playlistStorage != null) {
					playlistStorage.save(this, filename);
					status = PlaylistStatus.SAVED;
					putStatusPref(PREF_PLAYLIST_STATUS, status);
					saved = true;
					broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			status = PlaylistStatus.ERROR_SAVING;
			putStatusPref(PREF_PLAYLIST_STATUS, status);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field, so callers must set the failing status before calling this.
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

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after a broadcast already sees
	 * the new value.
	 */
	private void putStatusPref(final String key, final PlaylistStatus newStatus) {
		SharedPreferences preferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
				preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
}
