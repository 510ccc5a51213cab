/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, saving goes through savePlaylist, and expansion
 * builds a new playlist from four string-array resources on top of the current playlist. Every
 * status change goes through setStatus, which keeps the status in memory and also writes it to
 * private shared preferences, so the static readStatus helpers can report it without the service
 * instance. The static currentPlaylist is shared by all instances and is replaced after a
 * successful load or expand. A cancel intent is acted on in onStartCommand on the main thread,
 * where it flags the running loader or expander.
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

public class Audio361016_PlaylistManager extends IntentService {
	/** broadcast sent when playlist is loaded from storage */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** broadcast sent when playlist was not loaded from storage */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** broadcast sent when playlist was saved to storage */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** broadcast sent when playlist was expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** broadcast sent when an error occurs while loading, saving or expanding a playlist */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** action to load playlist provided as file name. Use EXTRA_FILENAME to specify name of file.*/
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	/** action to save playlist. Use EXTRA_FILENAME to specify name of file. Current playlist will be saved.*/
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	/** action to expand a playlist. Current playlist will be expanded. Src files, titles, descriptions and type IDs required as extras below.*/
	public static final String ACTION_EXPAND_PLAYLIST= getActionPrefix() + "action.EXPAND";
	/** action to cancel any in-progress tasks, like expanding or loading */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Keys for extras carried by the action intents and the result broadcasts; the four RES_ID
	 * extras hold resource IDs of string arrays that expansion reads with getStringArray.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private shared-preferences file that holds the last status under the PM_STATUS
	 * key.
	 */
	private static final String PM_FILENAME = "com.mivorio.dev722938.app819171.Audio361016.PlaylistManager";
	private static final String PM_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance; volatile, so writes on the worker thread
	 * are visible to callers of the static accessors.
	 */
	private static volatile Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel work that
	 * onHandleIntent is doing on the worker thread through these fields.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by onStartCommand on a cancel intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * The string names the worker thread.
	 */
	public Audio361016_PlaylistManager() {
		super("Audio361016_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the stored playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio361016_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every outcome except a fresh load, and the status records which outcome
	 * applied (STALE, ERROR_LOADING or NOT_FOUND). If the loader was cancelled without failing,
	 * the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age does not include the time spent
				// reading.
				long curTime = System.currentTimeMillis();

				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = curTime - loader.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
					// old is STALE. A negative age, from a timestamp in the future, is also STALE.
					if (maxAgeInMilliseconds > 0 &&  (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told only after the playlist is built and marked
						// FRESH.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, so callers without the service instance
	 * can still check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(PM_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PM_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows a
	 * setStatus call.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;

		prefs = this.getSharedPreferences(PM_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		// This prefix starts every action and broadcast name above. It is called from static field
		// initializers, so it cannot depend on instance state.
		return "com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PM_STATUS, status);
	}

	/**
	 * The status extra carries whichever error or cancel status was set just before. The filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio361016_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or an empty filename goes straight to ERROR_SAVING without touching storage.
	 * On success the method broadcasts and returns early. An IOException also ends in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Here the loader wraps the playlist for writing. It is kept in the field, where
			// onStartCommand can cancel it; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These checks read the stored status, so they reflect the last state written by any instance
	 * of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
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
		// While saving, the loader is left running; in any other status, a pending or running
		// loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// interrupt loader/saver if appropriate
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// interrupt expander if appropriate
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// The expander is cancelled whatever the status is.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always passes 0.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000/* 1 day */);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Any cancel seen so far by this instance turns the result into
					// CANCELLED_LOADING, even if a playlist was read. That includes the flag, the
					// loader, or an expander left from an earlier request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND, ERROR_LOADING or still
							// LOADING.
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, typeIdsResId;
				// Expansion works from a snapshot of the current playlist. Without one, it ends in
				// ERROR_EXPANDING and the broadcast carries no id.
				Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;
				String filename;
				boolean saveAfterExpanding;

				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;

					// A missing extra becomes 0, and that value is passed straight to
					// getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when requested and the filename is not empty. A null
					// filename still passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (originalPlaylist != null && res != null) {
							// The id, title, description and colors are copied from the original,
							// so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] typeIds = res.getStringArray(typeIdsResId);

								expander.description = originalPlaylist.description;
								expander.playlistDescriptionColor = originalPlaylist.playlistDescriptionColor;
								expander.title = originalPlaylist.title;
								expander.playlistTitleColor = originalPlaylist.playlistTitleColor;

								// expand adds tracks from the four arrays, and build then produces
								// the new Playlist.
								playlist = expander.expand(files, titles, descriptions, typeIds).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is not
					// published even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service learns of the new playlist first; currentPlaylist is
						// then replaced just before the broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on the same worker thread, so within this one intent the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again. With no current playlist or no filename, it ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel can reach work already running
	 * in onHandleIntent. The cancel intent is still queued and is then ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
