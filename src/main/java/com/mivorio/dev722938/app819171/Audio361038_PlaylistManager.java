package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio361038_PlaylistManager extends IntentService {
	// This describes what the service is currently doing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String prefix () {return "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.";};
	
	// Action to request that a playlist is loaded
	private static final String 	ACTION_LOAD = prefix() + "action.LOAD";
	// Used to send the name of the playlist file to load or save
	private static final String		EXTRA_FILENAME = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME";
	// Used to indicate the maximum age (in milliseconds) of the playlist. If older then it is not loaded
	private static final String		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Action to request that the loaded playlist is expanded
	private static final String 	ACTION_EXPAND = prefix() + "action.EXPAND";
	// Resource ids of the string arrays of files, titles, descriptions and track types used
	// to expand the playlist
	private static final String		EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Specifies whether to update the saved playlist with the expanded playlist
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Action to request that the loaded playlist is saved
	private static final String 	ACTION_SAVE = prefix() + "action.SAVE";

	// Action to request cancellation of any on-going operation
	private static final String 	ACTION_CANCEL = prefix() + "action.CANCEL";

	// Broadcast actions sent to report the results
	public static final String		BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR = "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.ERROR";
	// Indicates the status of the playlist manager
	public static final String		EXTRA_STATUS = "com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS";
	// Indicates the id of the playlist concerned
	private static final String		EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String		BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app819171.Audio361038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 
	// Used to notify applications that something has happened
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Used to allow the loading process to be cancelled
	private volatile Playlist.PlaylistLoader loader;
	// Used to allow the expanding process to be cancelled
	private volatile Playlist.PlaylistExpander expander;
	// Indicates that a cancellation request was received. Any process in  progress should stop as soon as possible
	private volatile boolean cancelled;

	// Stores the current playlist. In order to make this available to other services, UI etc. implemented as a static
	private static volatile Playlist currentPlaylist;
	
	// The shared preference file used to store info about the playlist manager
	private static final String		PLAYLIST_MANAGER_PREFS = prefix().substring(0, prefix().length() - 1);	// Removes trailing dot
	// Key for status preference
	private static final String		PREF_STATUS = "STATUS";
	
	public Audio361038_PlaylistManager() {
		super("Audio361038_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio361038_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, the saved playlist is too old or missing, or
	 * reading fails; the status stored by setStatus records which of these happened.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist pl = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				
				if (loader.isCancelled()) {
					// Cancelled, so nothing is loaded
				} else {
					// The age is measured against the time taken before open(), so a slow open
					// does not count towards the age. For example, a playlist saved 2 hours ago
					// gives 7,200,000 ms, which fails a 1-day limit of 86,400,000 ms only if it is
					// older than that.
					long playlistAge = now - loader.timestamp;
					
					// A negative age means the saved timestamp lies in the future, and such a
					// playlist is treated as stale unless the age check is disabled.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}

	/**
	 * The status is kept in shared preferences rather than read from the field, so other
	 * components can query it without a reference to the running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name, so renaming an
			// enum constant breaks the reading of statuses saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper wrapper){
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper){
		PlaylistStatus status = readStatus(wrapper);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loading alone does not count as busy here, while expanding counts as both loading and busy.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/*
	 *  Save a playlist file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or an empty or null filename falls through to the error status and error
		// broadcast below.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is reassigned so that onDestroy and cancellation see the save in
			// progress; onDestroy does not cancel the loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
    /**
     * The field and the stored preference must be updated together, because broadcasts read the
     * field and the static queries read the preference.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(PREF_STATUS, status);
	}

	/*
	 *  Send a broadcast to indicate that a playlist has been saved.
	 */
	private void broadcastSaved(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

    private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
		        edit.putString(key, status.name());
		        // commit() writes synchronously, so the status is stored before any broadcast that
		        // follows it.
		        edit.commit();
			}
		}
	}

	
	/*
	 *  Send an error broadcast carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		
		bcIntent.setAction(BROADCAST_ERROR);
		
		// Set category to DEFAULT so that the receiver does not have to worry about the category
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(bcIntent);
	}

	
	@Override
	public void onCreate() { 
		super.onCreate();
		
		// Get an object to be used when broadcasting to interested applications e.g. UI thread
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish when the service is destroyed, so a partly written file is
		// avoided.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist pl;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 1-day default applies only when the extra is absent; buildLoadIntent always
				// passes 0, which disables the check.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); // 1 day in ms
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMSecs);
					// The cancel check comes before the null check, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent bcIntent = new Intent();
							
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							
							// Set category to DEFAULT so that the receiver does not have to worry about the category
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = pl;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(bcIntent);
						}
					} else {
						Intent bcIntent = new Intent();
						
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						// Set category to DEFAULT so that the receiver does not have to worry about the category
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist pl;
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports a save
					// error.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Resources resources;
									
					// A cancel received earlier in the life of this service also stops an expand,
					// because the flag is never reset.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						expandedPlaylist = null;
						return;
					} else if (pl != null && ((resources = getResources()) != null)) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							// Read the files, titles, descriptions and track types to add to the playlist
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(tracksTypesResId);
							
							// Pass the settings of the current playlist through to the expanded one
							expander.folder = pl.folder;
							expander.artwork = pl.artwork;
							expander.albumArtDefault = pl.albumArtDefault;
							expander.albumArtOptions = pl.albumArtOptions;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent bcIntent = new Intent();
							
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							// Set category to DEFAULT so that the receiver does not have to worry about the category
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one before the broadcast
							// and before any save.
							currentPlaylist = expandedPlaylist;
							
							// Set the extras expected in the BROADCAST_PLAYLIST_EXPANDED broadcast
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(bcIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	boolean doStop = false;
    	if(intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Cancel is handled here on the calling thread, because onHandleIntent runs
    			// requests one at a time and would only see it after the current work ends.
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			doStop = true;
    		}
    	}
		
    	if (doStop) {
    		stopSelf();
    	}
    	
    	// The cancel intent is still queued, but onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
