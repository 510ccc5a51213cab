/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with the
 * intent's action choosing the branch in onHandleIntent. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so the static helpers such as isLoadingOrExpanding can
 * answer from any context. Results go out as local broadcasts carrying the status, file name or
 * playlist id. A successful load becomes the static current playlist, which a later expand reads
 * and replaces and a save writes out. Cancel intents are caught in onStartCommand on the main
 * thread and reach the worker through the volatile cancelled flag and the shared loader and
 * expander.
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

public class Audio361021_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, whereas the extra keys below use
	 * their own literal prefix, so receivers must match these exact strings.
	 */
	private static final String PREFIX = "com.mivorio.dev722938.app819171.Audio361021.PlaylistManager.";
	private static final String ACTION_LOAD = Audio361021_PlaylistManager.PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = Audio361021_PlaylistManager.PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = Audio361021_PlaylistManager.PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = Audio361021_PlaylistManager.PREFIX + "action.SAVE";	
	private static final String BROADCAST_PLAYLIST_LOADED = Audio361021_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio361021_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio361021_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio361021_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio361021_PlaylistManager.PREFIX + "broadcast.ERROR";	
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which saveStatus writes, and getStatus reads, the name of the status.
	 */
	private static final String STATUS_KEY = "STATUS"; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single intent and service instance and can be read through
	 * getCurrentPlaylist; volatile because the worker thread writes it while other threads may
	 * read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and broadcastPlaylistNotLoaded send this value, so setStatus must run before
	 * either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields so that a cancel or onDestroy can reach the job in progress; savePlaylist
	 * also replaces the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio361021_PlaylistManager() {
		super(Audio361021_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A maximum age of 0 switches off the age check in loadPlaylist, so any stored file is
	 * accepted; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio361021_PlaylistManager.ACTION_LOAD, null, context,  Audio361021_PlaylistManager.class);
		intent.putExtra(Audio361021_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio361021_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}	

	public static String getPrefix() {
		return Audio361021_PlaylistManager.PREFIX;
	}

	//loads the playlist as specified in the filename string
	//a positive maxAgeMillis rejects a stored playlist older than that age as stale
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);				
				// A cancelled load sets no status here and returns null; the caller reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//age relative to the timestamp held by the loader
					final long fileAge = currentTimeMillis - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file stamped 7200000 ms before the
					// load started, fileAge is 7200000, inside the range, so the playlist is
					// FRESH; a maxAgeMillis of 0 or less skips the test entirely.
					if ( maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis) ) {
						playlist = loader.toPlaylist(this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService hears of the playlist here; the broadcast, and making it
						// the current playlist, happen later in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						//too old or age is in the future
						setStatus (PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException otherwise; saveStatus writes
	 * exactly such names.
	 */
	static PlaylistStatus getStatus (final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	static boolean isExpanding (final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	/**
	 * The preference write happens after the field update, so getStatus and the field agree once
	 * this returns.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		//also persisted so that the static status queries can read it
		this.saveStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance (this); 
	}
	
	@Override
	public void onDestroy() {
		
		// While a save runs, its loader, created in savePlaylist, is left alone so the write can
		// finish; an expander is cancelled in every state.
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
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio361021_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio361021_PlaylistManager.EXTRA_FILENAME);
				//one day when no maximum age is given
				final long maxAgeMillis = intent.getLongExtra(Audio361021_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Null and empty filenames both end in ERROR_LOADING with an error broadcast.
				if (!"".equals(filename) && filename != null) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, because that method sets no status for a
					// cancelled load; a set cancelled flag turns the result into CANCELLED_LOADING
					// even when a playlist was built.
					if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						//broadcast message of error
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							//broadcast message of success with the id of the loaded playlist
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							//broadcast message of failure
							broadcastPlaylistNotLoaded (status, filename);
						}	
					}
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio361021_PlaylistManager.ACTION_EXPAND.equals(action)) {				
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by an earlier load or expand, or one set through
				// setCurrentPlaylist; with none, the request ends as ERROR_EXPANDING and the
				// broadcast carries no id.
				final Playlist playlistToExpand = Audio361021_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final Playlist expandedPlaylist;
					
					// Each id defaults to 0, and all four arrays are read below whatever their
					// values, so the intent has to supply every one of them.
					final int filesResId = intent.getIntExtra(Audio361021_PlaylistManager.EXTRA_FILES_RES_ID, 0); 
					final int titlesResId = intent.getIntExtra(Audio361021_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio361021_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio361021_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio361021_PlaylistManager.EXTRA_FILENAME);
					final boolean thereIsFilename = !"".equals(filename);
					// Only the empty string counts as no filename here; a null one passes this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(Audio361021_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && thereIsFilename;
					
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled) {
						expandedPlaylist = null;
						//broadcast message of error
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copying these fields onto the expander carries the source
									// playlist's metadata into the built result.
									expander.artist = playlistToExpand.artist;
									expander.artwork = playlistToExpand.artwork;
									expander.genre = playlistToExpand.genre;
									expander.description = playlistToExpand.description;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							}
							else expandedPlaylist = null;
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked even when build returned a playlist, so an expansion cancelled from
					// the main thread mid-way is discarded and reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							//broadcast message of success with the id of the expanded playlist
							setStatus (PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							//broadcast message of failure
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio361021_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio361021_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist (Audio361021_PlaylistManager.currentPlaylist, filename);
			} else if (Audio361021_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * success stays false for a null playlist, a null or empty filename, or an IOException, and
	 * each of these ends in ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist (final Playlist srcPlaylist, final String filename) {
		boolean success = false;
		if (srcPlaylist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus (PlaylistStatus.SAVING);
				// Replacing the loader field means onDestroy sees this saving loader while the
				// status is SAVING.
				loader = new Playlist.PlaylistLoader(srcPlaylist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						success = true;
						// SAVED is stored before the broadcast, so a receiver that calls getStatus
						// already sees it.
						setStatus (PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		if (!success) {
			
			setStatus (PlaylistStatus.ERROR_SAVING);
			//broadcast message of failure
			broadcastError (filename, null);
		}
	}
	
	
	
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio361021_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader or expander that is still active.
				stopSelf();
			}
		}
		// Every intent, cancel included, is handed to super, which queues it for onHandleIntent;
		// there a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//broadcasts the current status as an error
	private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio361021_PlaylistManager.BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the status field, so the caller must already have stored the failure reason.
    	broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null) broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_FILENAME, filename);
		if (id != null) broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		Intent broadcastIntent;
		if (playlist != null) {
			broadcastIntent = new Intent();
        	broadcastIntent.setAction (Audio361021_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current before the broadcast, so a receiver calling
			// getCurrentPlaylist gets it.
			Audio361021_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra (Audio361021_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast (broadcastIntent);
		}
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio361021_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastPlaylistExpanded (final Playlist playlist) {
		Intent broadcastIntent;
		if (playlist != null) {
			broadcastIntent = new Intent();
        	broadcastIntent.setAction (Audio361021_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			Audio361021_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra (Audio361021_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast (broadcastIntent);
		}
	}
	

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction (Audio361021_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	/**
	 * This parameter hides the status field; onHandleIntent passes the field's current value.
	 */
	private void broadcastPlaylistNotLoaded (final PlaylistStatus status, final String filename) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction (Audio361021_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_STATUS, status.name());
    	broadcastIntent.putExtra(Audio361021_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so the new status is readable through getStatus as soon as
	 * setStatus returns; the preference file name must stay identical to the one in getStatus.
	 */
	private void saveStatus (final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app819171.Audio361021.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
