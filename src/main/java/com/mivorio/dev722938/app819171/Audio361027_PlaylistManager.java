/*
 * Loads, saves and expands a single playlist on the IntentService worker thread. It keeps the
 * result in a static shared playlist and announces each outcome as a local broadcast. Every status
 * change is held in a volatile field and also committed to SharedPreferences, so other components
 * can poll it through readStatus. Cancel intents are caught in onStartCommand on the main thread,
 * which sets flags and cancels the live loader or expander. onHandleIntent checks those flags
 * after loading and around expanding.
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

public class Audio361027_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread by onDestroy, so it is volatile;
	 * broadcastError copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; onHandleIntent checks it after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel the job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives each service instance; load and expand replace it, and save and expand
	 * read it.
	 */
	private static volatile Playlist sharedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so a saved playlist loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD,
				null, context, Audio361027_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Audio361027_PlaylistManager() {
		super("Audio361027_PlaylistManager");
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; valueOf throws if the stored string names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio361027_PlaylistManager.sharedPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so no broadcast can be sent before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running instead of waiting behind it; the cancel intent is still passed to super and
		// later does nothing in onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader that is still pending or running, unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel an expander that is still pending or running
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 86400000 ms is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A missing filename gives ERROR_LOADING, and the broadcast then carries no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any one of the three cancel flags turns the result into CANCELLED_LOADING, even
				// when a playlist came back.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers can fetch it
							// through getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcast.putExtra(
									EXTRA_FILENAME,
									filename);
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist, targetPlaylist;
				// Expansion needs a playlist left by an earlier load or by setSharedPlaylist.
				sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				int filesId;
				int titlesId;
				int descriptionsId;
				int trackTypesId;

				// Each missing extra gives 0, which getStringArray cannot resolve, so callers must
				// supply all four array ids.
				filesId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean bSaveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));

				// A cancel that arrived before this point stops the work before any expander
				// exists.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					targetPlaylist = null;
					return;
				} else {
					targetPlaylist = null;
					if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so onStartCommand or
							// onDestroy can cancel it partway through.
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] trackTypes = res
										.getStringArray(trackTypesId);
								playlistExpander.artist = sourcePlaylist.artist;
								playlistExpander.album = sourcePlaylist.album;
								playlistExpander.genre = sourcePlaylist.genre;
								playlistExpander.artwork = sourcePlaylist.artwork;
								targetPlaylist = playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
				}

				// A cancel during expand wins over a built playlist, which is then dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				else if (targetPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(targetPlaylist);
					if (targetPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = targetPlaylist;
						broadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								targetPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);						
					}
					// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					if (bSaveAfterExpanding) {
						savePlaylist(targetPlaylist, filename);
					}
				}
				else {
					// Reached when no expander ran, for example when getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The new loader replaces the field, and the SAVING status keeps onDestroy from cancelling it.
	 * A null playlist, an empty filename or an IOException all fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null unless the file opens cleanly and is fresh enough. The current time is read
	 * before open, so time spent opening does not add to the age. For example, with a max age of
	 * 86400000 and a timestamp 90000000 ms old, the age is over the limit, so the status becomes
	 * STALE and null is returned. A timestamp in the future gives a negative age and is also
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancel with no failure leaves the status at LOADING, and the caller then
				// reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or failed: no playlist is returned
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long lastSaved = playlistLoader.timestamp;
					final long age = timeNow - lastSaved;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String property, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(property, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; null
	 * arguments leave their extras out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent only after the file was written without an IOException.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	public final static String ACTION_LOAD = "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the action strings, so receivers must use these
	 * constants and not build the keys from getPrefix.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final long MAX_AGE_MILLISECS_DEFAULT
	= 86400000L;
}
