/*
 * Shows a list of audio tracks, binds to a playback service and a download cache service, and
 * drives playback by starting intents on the playback service while following its state through
 * local broadcasts. The list is either built at once from resource arrays or loaded and expanded
 * by a playlist manager service, whose broadcasts replace the playlist field and hand the new list
 * to the playback service. Each track's context menu can queue or start downloads, play, pause or
 * stop it, share it, open a progress dialog that leads to a details dialog, or set it as a
 * ringtone, notification or alarm sound once write-settings and storage permissions are granted.
 * Services and receivers are bound and registered in onStart and released in onStop, so either
 * service field can be null whenever a callback runs, and most methods check them first. Shuffle
 * and repeat modes are stored in shared preferences and read from there first.
 */
package com.mivorio.dev722938.app819171;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev722938.app819171.AudioService.PlaybackState;
import com.mivorio.dev722938.app819171.CacheItem.CacheState;
import com.mivorio.dev722938.app819171.Playlist.RepeatMode;
import com.mivorio.dev722938.app819171.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item click and context menu callbacks; refreshPlaylistView passes this
 * activity as the context and as both callbacks when it creates the AudioListAdapter.
 */
public class Audio361031 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
	// Control IDs

	private static final int DLG_TRACK_INFO = 2;
	
	// Instance State constants
	
	private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	/**
	 * Keys under which onSaveInstanceState stores the details dialog's strings and from which
	 * onCreate reads them back, so a recreated screen can show the same dialog again without
	 * another fetch.
	 */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Keeps lastBadHtml across recreation, so a live stream whose status fetch already failed is
	 * still skipped by hasNewHtml after a turn.
	 */
	private static final String KEY_LAST_BAD_STATION7_HTML = "LastBad7Html";
	/**
	 * Holds the pending AudioItem itself as a Parcelable; it is written only while a fetch is
	 * running, so after recreation a non-null value tells onCreate that track info was still being
	 * fetched.
	 */
	private static final String KEY_TRACK_INFO_URI = "GettingTrackInfo";
	/**
	 * Saves progressRunning, which records that the refresh spinner was asked for before the
	 * options menu existed.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	// Preferences
	
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Written with PREF_LIST_INDEX and PREF_CURRENT_TRACK by saveListPosition into the activity's
	 * own private preferences, a file separate from the one getPrefs opens for shuffle and repeat
	 * modes.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	/**
	 * Name set on each playlist this screen builds, both from resources in onCreate and as the
	 * starting list handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audio361031/playlist_5";

	// Context menu item types
	
	private static final int CMI_RINGTONE = 1;
	/**
	 * Each context menu entry gets one of these values as its group id and the track's list index
	 * as its item id; onContextItemSelected switches on the group and reads the index back from
	 * the item id.
	 */
	private static final int CMI_NOTIFICATION = 2;
	private static final int CMI_ALARM = 3;
	private static final int CMI_SHARE = 4;
	private static final int CMI_TRACK_INFO = 6;
	private static final int CMI_DOWNLOAD_NOW = 11;
	private static final int CMI_ADD_TO_QUEUE = 12;
	private static final int CMI_PAUSE_DOWNLOAD = 13;
	private static final int CMI_PLAY_THIS = 14;
	/**
	 * Evaluates to 15, between CMI_PLAY_THIS and CMI_PAUSE_THIS; both play ids take the same path
	 * through playTrackAt.
	 */
	private static final int CMI_PLAY_THIS_STREAMED = CMI_PLAY_THIS + 1;
	private static final int CMI_PAUSE_THIS = 16;
	private static final int CMI_STOP_THIS = 17;
	private static final int CMI_MAKE_AVAILABLE_OFFLINE = 18;
	private static final int CMI_REMOVE_FROM_QUEUE_AND_DELETE = 19;
	
	// Activity request code constants
	
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	
	// Static constants

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	
	// Instance constants
	
	int accentColor = Color.WHITE;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
	 * the instance state and compared with the no_track string to tell the idle placeholder from a
	 * real title.
	 */
	private String statusText;
	
	// Runtime state

	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when showRefreshItem ran before the refresh menu item existed; onCreateOptionsMenu then
	 * expands the item as soon as it finds it, and the flag is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist can be
	 * expanded, and onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Chooses the playlist source: true means the manager service loads, expands and saves the
	 * list, false means onCreate builds it directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the service and the playlist are available, in
	 * onServiceConnected or refreshPlaylistView; onCreate clears it on each creation.
	 */
	private boolean startPlaybackPending;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether a selected
	 * entry acts; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each blink tick so the current-time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound; onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	boolean showingTrackInfo;
	
	private int toolbarColor;
	/**
	 * Context menu action (CMI_RINGTONE, CMI_NOTIFICATION or CMI_ALARM) and track index that wait
	 * on a permission; -1 means nothing waits, and every refusal, cancel or finished action sets
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once, by onServiceConnected or refreshPlaylistView, whichever first finds both the service
	 * and the playlist.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, which only changes its text before showing it again.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar; applyThemeColors replaces these starting values from the theme or
	 * the toolbar swatch, and the shuffle and repeat indicators use the primary tint when a mode
	 * is on and the secondary tint when it is off.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	
	/**
	 * Set from the binders in the two connection callbacks. Both are null until connected, and
	 * onDestroy nulls audioService again, so each use is guarded.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * Refresh item found in onCreateOptionsMenu, or null when the menu is not built or the item
	 * was removed; showRefreshItem and hideRefreshItem expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
    protected RecyclerView playlistView;
    /**
     * The list shown on screen. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when both
     * name the same playlist.
     */
    private Playlist playlist;
	
	/**
	 * Content view of the details dialog, inflated once in onCreateDialog and filled on each
	 * onPrepareDialog for DLG_TRACK_INFO.
	 */
	private View trackInfoView;
    
    /**
     * Looked up lazily by the methods that use them; onStop clears trackTitleView and seekBar so
     * both are found again after the next start.
     */
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
	
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so none is registered twice in one start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private InfoLoader loadingTask;
    /**
     * Scroll offset of the details dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog applies it in a posted scrollTo.
     */
    int trackInfoScrollY;
	/**
	 * Values shown by the details dialog; onPrepareDialog hides the heading, divider and text of
	 * any row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is set before showDialog(3) and cleared when the
	 * fetch finishes, fails or is cancelled, so it is non-null only while a fetch is pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running details task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	AssetLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch reported error -1 or -3. Marked volatile, so
     * a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Background pass started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    protected LinearLayoutManager layoutManager;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();
	
	// Activity methods
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361031_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
    /**
     * Builds share text for one item. With title "Song", album "A", no artist and year "1999" it
     * gives "Song (A, 1999)"; a remote item then gets " " plus its uri; with no title the uri
     * alone is used. The result is always passed through the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	String title = "";
    	
    	if (null != item)
    	{
			String itemTitle = item.title; 
			String itemUri = item.uri;
    		
			if ((null != itemTitle) && (itemTitle.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((null != album) && (album.length() > 0));
				boolean hasArtist = ((null != artist) && (artist.length() > 0));
				boolean hasYear = ((null != year) && (year.length() > 0));
				
				// The bracket is opened only when at least one of album, artist or year is
				// present, so a bare title never gets "()".
				if (hasAlbum || hasArtist || hasYear)
				{
					title = itemTitle + " (";
					
					// Album leads, then artist and year each follow with ", "; with only artist
					// and year the text is "Artist, Year", and with year alone just the year.
					if (hasAlbum)
					{
						title += album;
						
						if (hasArtist)
						{
							title += ", " + artist;
						}
						
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					
					title += ")";
				}
				else
				{
					title = itemTitle;
				}
				
				// Remote items also show where they come from, with a space inserted only when
				// some title text already exists.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += itemUri;
				}
			}
			else if ((null != itemUri) && (itemUri.length() > 0))
			{
				title = item.uri;
			}
    	}

    	title = getString(R.string.listening_to, title);

    	return title;
    }
	
	/**
	 * Dispatches on the group id, which holds the CMI constant, and treats the item id as the
	 * playlist index; groups not listed go to the superclass. Every listed group returns true
	 * whether or not it acted, and only the play and download-now paths set handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int handled = 0;
		int index = item.getItemId();
		
		// INVALID_POSITION is -1, so an entry without a real index falls straight to the
		// superclass.
		if (AdapterView.INVALID_POSITION != index)
		{
			switch (item.getGroupId())
			{
				case CMI_RINGTONE:
					if (ringtoneEnabled)
					{
						// Changing system sounds needs write-settings access first; without it the
						// action and index are stored, the user is asked, and onActivityResult
						// resumes the action on return.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CMI_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(CMI_RINGTONE, index);
						}
					}
					break;
					
				case CMI_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CMI_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(CMI_NOTIFICATION, index);
						}
					}
					break;
					
				case CMI_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(CMI_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(CMI_ALARM, index);
						}
					}
					break;
					
				case CMI_SHARE:
					if (shareEnabled)
					{
						// title stays null when there is no playlist or no item at the index, so
						// nothing is shared and only the error toast appears.
						String title = null;
						
				        if (null != playlist)
						{
							AudioItem audioItem = playlist.getItem(index);
							
							if (null != audioItem)
							{
								title = buildNowPlayingText(audioItem);
								
								// Falls back to the accent color's label when the built text comes
								// back empty.
								if ((null == title) || (title.length() == 0))
								{
									title = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, accentColor));
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
				        
				        if ((null != title) && (title.length() > 0))
				        {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							startActivity(sendIntent);
				        }
					}
					break;
					
				case CMI_TRACK_INFO:
					if (null != playlist)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (null != audioItem)
						{
							// The item is stored before showDialog(3) because onPrepareDialog for
							// id 3 reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
		    		break;
		    		
		    	case CMI_ADD_TO_QUEUE:
		    		if (null != playlist)
		    		{
		    			AudioItem audioItem = playlist.getItem(index);
		    			
		    			// Only downloadable items that are not live streams are queued; any other
		    			// item is skipped without a message.
		    			if ((null != audioItem) && (audioItem.isDownloadable() && !audioItem.source.isLiveStream()))
		    			{
			    	    	// A bound cache service is called directly; otherwise the same request
			    	    	// is sent as a start intent with autoplay off, which also starts the
			    	    	// service when it is not running.
			    	    	if (null != audioCacheService)
			    	    	{
			    	    		audioCacheService.download(audioItem.uri);
			    	    	}
			    	    	else
			    	    	{
			    	    		Intent cacheItemIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	    		cacheItemIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
			    	    		cacheItemIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
			    	    		startService(cacheItemIntent);
			    	    	}
		    			}
		    		}
		    		break;
		    		
		    	case CMI_DOWNLOAD_NOW:
		    		if (null != playlist)
		    		{
		    			AudioItem audioItem = playlist.getItem(index);
		    			
		    			if ((null != audioItem) && (audioItem.isDownloadable() && !audioItem.source.isLiveStream()))
		    			{
			                // A fresh id becomes the play PendingIntent's request code, so it is
			                // not matched with one made earlier for another track and reused with
			                // stale extras.
			                int notificationId = IdGenerator.next();
			                Playlist currentQueue = playlist;
			                String queueTitle = audioItem.title;

	    	                // Builds the play request for player type 0 at this index, with the
	    	                // playlist id, the manager's action prefix, the title when non-empty
	    	                // and a pending load intent for the saved playlist; it is handed to
	    	                // the cache service with the download.
	    	                Intent playIntent = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null, this, AudioService.class);
	    	                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
	    	                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
	    	                
			                if (null != currentQueue)
			                {
			    	            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", currentQueue.id);
			                }
			                
			                playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_MANAGER_PREFIX", Audio361031_PlaylistManager.getActionPrefix());

			                if ((null != queueTitle) && !queueTitle.isEmpty())
			                {
			    				playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TITLE", queueTitle);
			                }
			                
			    			// The load intent gets its own PendingIntent with another fresh
			    			// request code, so it and the play intent never match each other.
			    			Intent loadIntent = Audio361031_PlaylistManager.createLoadIntent(this, "Audio361031_playlist.json");
			    			playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
			    					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

			    			PendingIntent playIntentPending = PendingIntent.getService(this, notificationId, playIntent, 0);

			    			// getService can return null, in which case no download starts and the
			    			// user sees the service error toast.
			    			if (null != playIntentPending)
			    			{
			    	    		if (null != audioCacheService)
			    	    		{
			    	    			// Same call shape in both branches: a bound service gets the
			    	    			// PendingIntent directly, otherwise it travels as the
			    	    			// AUTOPLAY_INTENT extra with autoplay on.
			    	    			audioCacheService.startDownload(audioItem.uri, false, true, playIntentPending);
			    	    		}
			    	    		else
			    	    		{
				    	    		Intent cacheIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	    		cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
				    	    		cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", true);
				    	    		cacheIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", playIntentPending);
				    	    		startService(cacheIntent);
			    	    		}
			    	    		
				    	    	handled = 1;
			    			}
			    			else
			    			{
			    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			}
		    			}
		    		}
		    		break;
		    		
		    	case CMI_PAUSE_DOWNLOAD:
		    		// Cancelling needs a bound cache service; without one the entry does nothing.
		    		if ((null != playlist) && (null != audioCacheService))
		    		{
		    			AudioItem audioItem = playlist.getItem(index);
		    			
		    			if (null != audioItem)
		    			{
		    				audioCacheService.cancelDownload(audioItem.uri);
		    			}
		    		}
		    		break;
		    		
		    	case CMI_PLAY_THIS:
		    	case CMI_PLAY_THIS_STREAMED:
		    		playTrackAt(index);
		    		handled = 1;
		    		break;

		    	case CMI_PAUSE_THIS:
		    		if ((null != audioService) && (null != playlist))
		    		{
		    			// Acts only when the service holds this same playlist and the chosen index
		    			// is its current track, so a pause or stop never reaches a different
		    			// track.
		    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		    			{
		    				audioService.loadState = 0;
		    				audioService.setAutoAdvance(false);
		    	    		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                	startService(pauseIntent);
		    			}
		    		}
		    		break;
		    		
		    	case CMI_STOP_THIS:
		    		if ((null != audioService) && (null != playlist))
		    		{
		    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		    			{
		    				audioService.loadState = 0;
		    				audioService.setAutoAdvance(false);
		    	    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                	startService(stopIntent);
		    			}
		    		}		    		
		    		break;
		    		
		    	case CMI_MAKE_AVAILABLE_OFFLINE:
		    		if ((null != audioService) && (null != playlist))
		    		{
		    			boolean changed = false;
		    			
		    			// For the track now playing, playback is rewound to 0 in the service and,
		    			// when bound, in the cache; for any other track only the cache position is
		    			// reset. Both paths need a bound playback service to get here.
		    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
		    			{
		    				audioService.loadState = 0;
		    				audioService.setAutoAdvance(false);
		    				audioService.seekTo(0);
		    				
		    				if (audioCacheService != null)
		    				{
		    					audioCacheService.setPosition(playlist.uriAt(index), 0);
		    				}
		    				
		    				changed = true;
		    			}
		    			else if (audioCacheService != null)
		    			{
		    				audioCacheService.setPosition(playlist.uriAt(index), 0);
		    				changed = true;
		    			}
	    				
	    				// The adapter is redrawn only when a position was actually reset.
	    				if (changed)
	    				{
	    					RecyclerView.Adapter a = playlistView.getAdapter();	
	    					
	    					if (a != null)
	    					{
		    					a.notifyDataSetChanged();
	    					}
	    				}
		    		}
		    		break;
		    		
		    	case CMI_REMOVE_FROM_QUEUE_AND_DELETE:
		    		if ((null != playlist))
		    		{
		    			AudioItem audioItem = playlist.getItem(index);
		    			
		    			if (null != audioItem)
		    			{
		    		    	// As with queueing, a bound cache service is called directly and
		    		    	// otherwise the delete request goes to it as a start intent.
		    		    	if (null != audioCacheService)
		    		    	{
		    		    		audioCacheService.delete(audioItem.uri);
		    		    	}
		    		    	else
		    		    	{
		    		    		Intent cacheItemIntent = new Intent("com.mivorio.dev722938.app819171.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		    		cacheItemIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", audioItem.uri);
		    		    		startService(cacheItemIntent);
		    		    	}
		    			}
		    		}
		    		break;
		    		
		    	default:
		    		return super.onContextItemSelected(item);
			}
	
		    if (handled == 1)
		    {
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    }
		    
			return true;
		}
	    
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores saved state, then
	 * either asks the manager service for the playlist or builds it from resource arrays. Services
	 * are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio361031_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout gives its own root instead of overriding
			// it with a stub-supplied id.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
	    if (playButton == null)
	    {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    
	    if (playButton != null)
	    {
	    	playButton.setOnClickListener(this);
	    }
	    
	    if (pauseButton == null)
	    {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    
	    if (pauseButton != null)
	    {
			pauseButton.setOnClickListener(this);
	    }
		
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The list view must exist in the layout: it is used without a null check here and in
		// later adapter calls.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// accentColor starts as WHITE, so the first creation replaces it with the theme's default
		// accent.
		if (accentColor == Color.WHITE)
		{
			accentColor = MivorioThemeColors.getDefault(this);
		}

        boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			// A details dialog that was showing, or an item still being fetched, makes
			// gettingTrackInfo true, which below turns the max age passed to loadPlaylistIfStale
			// from 86400000 into 0.
			showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
			gettingTrackInfo = showingTrackInfo;
	    	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_STATION7_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_URI);
			
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			
			// Puts the saved title back in the control bar before the service reconnects.
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		
        Intent intent = getIntent();
        
        // A screen made again, as after a turn, does not play the launch's track again.
        if (null != intent && null == savedInstanceState)
        {
        	// The extra defaults to -1, which every later check treats as no track to play.
        	pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
                		
		// When the manager service is not already loading, the source is chosen now; when it is,
		// the list arrives later through PlaylistManagerReceiver and only the flags are set.
		if (!Audio361031_PlaylistManager.isLoading(this))
		{
			// Decided from the track type and track file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361031_track_types, R.array.Audio361031_track_files);
			
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// refreshNeeded keeps the refresh item in the menu; the loaded list or a request
				// to expand it comes back by broadcast.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The fixed path builds the list from the file, title, description and type arrays
				// with the current shuffle and repeat modes and this activity's class name, then
				// shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_KEY;
				
				Playlist.PlaylistExpander withTracks = expander.fromResources(this,
						R.array.Audio361031_track_files, R.array.Audio361031_track_titles,
						R.array.Audio361031_track_descriptions, R.array.Audio361031_track_types);
				withTracks.creationMode = Playlist.CreationMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				
				playlist = withTracks.build();
				
				refreshPlaylistView();
			}

		}
		else
		{
			// Only a fresh start recomputes the flags; after recreation the saved values from the
			// bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361031_track_types, R.array.Audio361031_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// The menu is not built yet, so showRefreshItem only sets progressRunning and
			// onCreateOptionsMenu expands the item later.
			if (Audio361031_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		
		WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
	    // WHITE tells applyThemeColors to take its tint from the toolbar theme rather than from a
	    // swatch.
	    applyThemeColors(Color.WHITE);
	}

	/**
	 * Creates the details dialog for DLG_TRACK_INFO and the progress dialog for id 3; other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
    	switch (id)
    	{ 		
    		case DLG_TRACK_INFO:
    			// Inflated without a parent because the alert dialog becomes its container.
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			
		    	dialog = new android.support.v7.app.AlertDialog.Builder(this).
		    			setTitle(R.string.track_info_dialog_title).
		    			setView(trackInfoView).
		    		    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		    		    {
		    	            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
		    	            // shown again after recreation.
		    	            public void onClick(DialogInterface dialog, int whichButton)
		    	            {
		    	                showingTrackInfo = false;
		    	            }
		    	        }).
		    	        setOnCancelListener(new DialogInterface.OnCancelListener()
		    	        {
		    	            public void onCancel(DialogInterface dialog)
		    	            {
				    	        showingTrackInfo = false;
		    	            }
		    	        }).
		    	        create();
		    	break;
		    	
	    	case 3:
		    	ProgressDialog pd = new ProgressDialog(this);
		    	dialog = pd;
		    	
		    	pd.setMessage(getString(R.string.getting_track_info));
		    	pd.setIndeterminate(true);
		    	
		    	// Cancelling stops the running fetch and clears its state; removeDialog drops the
		    	// cached dialog so the next showDialog(3) builds and prepares a fresh one.
		    	pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		    	{
    	            public void onCancel(DialogInterface dialog)
    	            {
    	            	if (null != trackInfoTask)
    	            	{
    	            		trackInfoTask.cancel(true);
    	            		trackInfoTask = null;
    	            		pendingTrackInfoItem = null;
    	            		removeDialog(3);
    	            	}
    	            }
		    	});
		    	break;

	    	default:
	    		dialog = super.onCreateDialog(id);
		}
		
    	return dialog;
	}
	
	/**
	 * Shows share as an always-visible action when enabled, keeps the refresh item only while
	 * refreshNeeded, and expands it at once if a refresh was asked for before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
		{
        	MenuItem item = menu.findItem(R.id.share);
        	
        	if (null != item)
        	{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (item != null)
        		{
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
		}
        else
        {
        	menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
        	// The item is stored first so showRefreshItem can expand it and clear progressRunning.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	
        	if (progressRunning)
        	{
        		showRefreshItem();
        	}
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad again into the same layout once the superclass reports a delayed ad
		// load.
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels a running details fetch and drops the service reference before the superclass
		// tears the screen down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Share builds its text from the service when a track is loaded there, else from the
	 * playlist's current item, and falls back to the accent color's label; refresh saves the list
	 * position and asks for a new expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Handle item selection
		switch (item.getItemId()) {
		    case R.id.share:
		    	String text;
		    	
		    	{
		    		text = "";
			    	
			    	if ((null != audioService) && audioService.isTrackLoaded())
			    	{
						String itemTitle = audioService.getNowPlayingText();
			    		
						// The no_track placeholder is never shared as a title.
						if ((null != itemTitle) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, itemTitle);
						}
						
			    		AudioItem currentItem = audioService.getCurrentItem();
			    		
			    		// A remote current item adds its uri, after a space only when some text
			    		// exists.
			    		if ((null != currentItem) && currentItem.isRemote())
			    		{
			    			if (text.length() > 0)
			    			{
			    				text += " ";
			    			}
			    			
			    			text += currentItem.uri;
			    		}
			    	}
			    	else if (null != playlist)
			    	{
		    			// INVALID_POSITION is -1, meaning the playlist has no current track and
		    			// text stays empty.
		    			if (playlist.getCurrentIndex() != AdapterView.INVALID_POSITION)
		    			{
			    			text = buildNowPlayingText(playlist.getCurrentItem());
		    			}
		    		}
		    	}
		    	
	        	if ((null == text) || (text.length() == 0))
	        	{
	    			text = getString(R.string.listening_to, MivorioThemeColors.getLabel(this, accentColor));
	        	}
	    		
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
    			sendIntent.setType("text/plain");
    			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    			startActivity(sendIntent);
		    	handled = true;
		        break;
		    case R.id.refresh:
		        // The position is saved first because the expanded list arrives later and
		        // refreshPlaylistView scrolls back to the saved index.
		        saveListPosition();
		    	expandPlaylist();
		    	getEventName();
		    	getActivityTitleForAnalytics();
		        handled = true;
		        break;
		    // handled stays false for the shuffle items, so the superclass also receives them
		    // after the mode is set.
		    case R.id.shuffle_mode_on:
		    	setShuffleMode(ShuffleMode.SHUFFLE, null);
		        break;
		    case R.id.shuffle_mode_off:
		    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		        break;
		    case R.id.repeat_mode_off:
		    	// The repeat items act only when a playlist exists.
		    	if (playlist != null)
		    	{
		        	setRepeatMode(RepeatMode.OFF, null);
		    		handled = true;
		    	}
		        break;
		    case R.id.repeat_mode_single:
		    	if (playlist != null)
		    	{
		        	setRepeatMode(RepeatMode.ONE_TRACK, null);
		    		handled = true;
		    	}
		        break;
		    case R.id.repeat_mode_all:
		    	if (playlist != null)
		    	{
		        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    		handled = true;
		    	}
		        break;
		    case R.id.stop:
		    	if (audioService != null)
		    	{
		            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(stopIntent);
		    	}
		    	handled = true;
		        break;
		    case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        handled = true;
		        break;
		    default:
		    	break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the first fully visible row and the playlist state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
        saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For DLG_TRACK_INFO fills each row from the stored values; for id 3 starts the fetch for
	 * pendingTrackInfoItem, or posts a notice when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
    	switch (id)
    	{
    		case DLG_TRACK_INFO:
    			// Rows are filled only while showingTrackInfo is set and the view exists.
    			if (showingTrackInfo && (trackInfoView != null))
    			{
		    		TextView infoView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    		
		    		if (infoView != null)
		    		{
		    			// An empty or missing title shows the track_has_no_title text instead of a
		    			// blank line.
		    			infoView.setText(((null == trackInfoTitle) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle));
		    		}
		    		
		    		View lineView = null;
		    		View textHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		    		lineView = trackInfoView.findViewById(R.id.artist_line);
		    		infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    		
		    		// Each row shows its heading, divider and text together when the value is
		    		// non-empty and hides all three otherwise; the album, year, status and
		    		// description rows below repeat this pattern.
		    		if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
    			
						if (infoView != null)
    			        {
							infoView.setText(trackInfoArtist);
    				    	infoView.setVisibility(View.VISIBLE);
    			        }
		    		}
		    		else
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.GONE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
    			
						if (infoView != null)
    			        {
    			        	infoView.setVisibility(View.GONE);
    			        }
		    		}
    			
		    		textHeadingView = trackInfoView.findViewById(R.id.album_heading);
		    		lineView = trackInfoView.findViewById(R.id.album_line);
		    		infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
		    		
		    		if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
    			
						if (infoView != null)
    			        {
							infoView.setText(trackInfoAlbum);
    				    	infoView.setVisibility(View.VISIBLE);
    			        }
		    		}
		    		else
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.GONE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
    			
						if (infoView != null)
    			        {
    			        	infoView.setVisibility(View.GONE);
    			        }
		    		}
    			
		    		textHeadingView = trackInfoView.findViewById(R.id.year_heading);
		    		lineView = trackInfoView.findViewById(R.id.year_line);
		    		infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
		    		
		    		if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
    			
						if (infoView != null)
    			        {
							infoView.setText(trackInfoYear);
    				    	infoView.setVisibility(View.VISIBLE);
    			        }
		    		}
		    		else
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.GONE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
    			
						if (infoView != null)
    			        {
    			        	infoView.setVisibility(View.GONE);
    			        }
		    		}
    			
		    		textHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    		infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    		
		    		if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
    			
						if (infoView != null)
    			        {
							infoView.setText(trackInfoShoutcast);
    				    	infoView.setVisibility(View.VISIBLE);
    			        }
		    		}
		    		else
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.GONE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
    			
						if (infoView != null)
    			        {
    			        	infoView.setVisibility(View.GONE);
    			        }
		    		}
    			
		    		textHeadingView = trackInfoView.findViewById(R.id.description_heading);
		    		lineView = trackInfoView.findViewById(R.id.description_line);
		    		infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
		    		
		    		if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
    			
						if (infoView != null)
    			        {
							infoView.setText(trackInfoDescription);
    				    	infoView.setVisibility(View.VISIBLE);

    				    	// Scrolling is posted so it runs after the dialog has laid out the new
    				    	// text; before that the view has no height to scroll.
    				    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

    				    	if (scrollView != null)
    				    	{
        				        scrollView.post(new Runnable()
        				        {
        				            public void run()
        				            {   
        				            	scrollView.scrollTo(0, trackInfoScrollY);
        				            }
        				        });
    				    	}
    			        }
		    		}
		    		else
		    		{
		    			if (textHeadingView != null)
		    			{
		    				textHeadingView.setVisibility(View.GONE);
		    			}
		    			
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
    			
						if (infoView != null)
    			        {
    			        	infoView.setVisibility(View.GONE);
    			        }
		    		}
    			}
		    	break;
		    	
	    	case 3:
	    		// Live streams get status figures from the network, other tracks get tags read
	    		// from their asset or file.
	    		if (null != pendingTrackInfoItem)
				{
					final AudioItem item = pendingTrackInfoItem;
					
					if (item.source.isLiveStream())
					{
						// hasNewHtml returns false when this uri equals lastBadHtml, so a stream
						// that already failed skips the network and shows empty figures at once.
						if (hasNewHtml(item.uri))
						{
					    	pendingTrackInfoItem = item;
							
					    	// The task is stored so the progress dialog's cancel listener can stop
					    	// it.
					    	StreamInfoTask loadTask = new StreamInfoTask(new StreamInfoCallback(this, item));
					    	trackInfoTask = loadTask;
					    	
					    	loadTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, LoadResult.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						
						TrackTagsCallback tagsCallback = new TrackTagsCallback(this, item);
						
						// Assets are opened relative to the playlist's folder: folder "music" and
						// uri "a.mp3" give "music/a.mp3"; an empty or null folder leaves the uri
						// unchanged.
						if (item.isAsset())
						{
				            AssetInfoTask assetInfoTask = new AssetInfoTask(tagsCallback);
							trackInfoTask = assetInfoTask;
							
					        try
					        {
					        	String uri = item.uri;
					        	String folder = playlist != null ? playlist.folder : null;
					        	
					        	if ((null != folder) && !("".equals(folder)))
					        	{
					        		uri = folder + "/" + uri;
					        	}
					        	
								// openFd throws IOException when the asset is missing or stored
								// compressed, which sends the request to the fallback below.
								assetInfoTask.execute(getAssets().openFd(uri));
							}
					        catch (IOException e)
					        {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								
								// The dialog work is posted rather than done directly because this
								// runs while dialog 3 is still being prepared.
								if (handler != null)
								{
					                handler.post(new TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
				            // Tracks that are not assets are read from the path in their uri.
				            FileInfoTask fileInfoTask = new FileInfoTask(tagsCallback);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(item.uri);
						}
					}
				}
				else
				{
					// No item to fetch, so the progress dialog is closed on the next message loop
					// turn, with a note that no info could be got.
					if (handler != null)
					{
		                handler.post(new TrackInfoUnavailable(this));
					}
				}
				break;
				
	    	default:
    	}
	}
	
	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Checkable options
		
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		
		if (null != shuffleMenu)
		{
			SubMenu shuffle = shuffleMenu.getSubMenu();
			
			if (null != shuffle)
			{
				// SEQUENTIAL checks the off item; any other mode checks on.
				MenuItem menuItem = shuffle.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (null != menuItem)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		
		if (null != repeatMenu)
		{
			SubMenu repeat = repeatMenu.getSubMenu();
			
	        if (null != repeat)	
	        {
	        	MenuItem menuItem = null;
		    	RepeatMode repeatMode = getRepeatMode();
		    	
		    	// Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		    	switch (repeatMode)
		    	{
		    		case ONE_TRACK:
		    			menuItem = repeat.findItem(R.id.repeat_mode_single);
		    			break;
		    			
		    		case ALL_TRACKS:
		    			menuItem = repeat.findItem(R.id.repeat_mode_all);
		    			break;
		    			
		    		default:
		    			menuItem = repeat.findItem(R.id.repeat_mode_off);
		    			break;
		    	}
		    	
		    	if (null != menuItem)
		    	{
		    		menuItem.setChecked(true);
		    	}
	        }
		}
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only for expandable playlists: when the manager reports the list expanded it is expanded
	 * again, and when it reports it saved it is reloaded with the 86400000 max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
    	if (playlistExpandable)
        {
    		AdManager.reset();
    		PlaylistStatus state = Audio361031_PlaylistManager.getStatus(this);

    		if (state == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (state == PlaylistStatus.SAVED)
    		{
    			loadPlaylistIfStale(86400000L);
    		}
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the details fetch and dialog state, the refresh flags, the title text and the
	 * expandable flag so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
	    // Written only while a fetch is pending, so after recreation an absent key reads back as
	    // null and no fetch is assumed.
	    if (pendingTrackInfoItem != null)
	    {
	    	outState.putParcelable(KEY_TRACK_INFO_URI, pendingTrackInfoItem);
	    }
	    
    	outState.putString(KEY_LAST_BAD_STATION7_HTML, lastBadHtml);
	    outState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo);
	    
	    // The scroll offset is read from the live view only while the dialog is showing; otherwise
	    // the stored value is saved as it is.
	    if (showingTrackInfo && (null != trackInfoView))
	    {
		    View v = trackInfoView.findViewById(R.id.scrollview);

	    	if (null != v)
	    	{
	    		trackInfoScrollY = v.getScrollY();
	    		outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
	    	}
	    }
	    
	    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
	    outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
	    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service with a START intent, binds the cache service, registers the three
	 * local receivers, then redraws the control bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
	    {
			bindRequested = true;
			Intent service = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
	  		// BIND_AUTO_CREATE creates the service if it is not running; the reference arrives
	  		// later in onServiceConnected.
	  		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if (!cacheBound)
	    {
	    	// cacheBound becomes true only in the connection callback, so a start before that
	    	// callback binds again.
	    	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if (audioServiceReceiver == null)
	    {
		    // Each action in this filter is handled in AudioServiceReceiver.onReceive; an action
		    // sent by the service but missing here never reaches it.
		    IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev722938.app819171.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
	   		audioServiceReceiver = new AudioServiceReceiver();
	   		
	   		if (null != audioServiceReceiver)
	   		{
	   			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	   		}
	    }
	    
	    if (setRingtoneReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
	   		setRingtoneReceiver = new SetRingtoneReceiver();
	   		
	   		if (null != setRingtoneReceiver)
	   		{
	   			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	   		}
	    }
	    
	    if (playlistManagerReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
	   		playlistManagerReceiver = new PlaylistManagerReceiver();
	   		
	   		if (null != playlistManagerReceiver)
	   		{
	   			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	   		}
	    }
   		
   		// Run before the service connects, this shows the idle state; onServiceConnected calls it
   		// again with the service present.
   		updateSeekBar();
    }

	/**
	 * Stops blinking, saves an expandable playlist unless a save is under way, cancels the cache
	 * pass, unbinds both services, unregisters the receivers, drops cached views and collapses the
	 * refresh spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The blinking starts again when the player service reconnects
		stopBlinking();
    	
		if (playlistExpandable && !Audio361031_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
	    // Unbinds when a bind was only requested too, since bindService registered the connection
	    // even before it connected.
	    if (serviceBound || bindRequested)
	    {
	        // detach our existing connection.
	    	unbindService(serviceConnection);
	    	serviceBound = false;
	    	bindRequested = false;
	    }
	    
	    if (cacheBound)
	    {
	    	unbindService(cacheServiceConnection);
	    	cacheBound = false;
	    }
	    
	    if (audioServiceReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (setRingtoneReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    
	    if (playlistManagerReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    
    	// The views are dropped so the next start finds them again from the current layout.
    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshItem();
	}

	// View.OnClickListener 
	
	@Override
	public void onClick(View view)
    {
    	if (view == null)
    	{
    		return;
    	}
    	
    	switch (view.getId())
    	{
		    case R.id.play:
		    	if (audioService != null)
		    	{
		    		// The shown list is handed to the service before the play intent, which
		    		// carries its current index, or 0 when there is no playlist.
		    		audioService.setPlaylist(playlist);
		    		audioService.loadState = 0;
		    		
		            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
		        	
		        	startService(playIntent);

			    	getEventName();
			    	getActivityTitleForAnalytics();
		    	}
		    	break;
		        
		    case R.id.pause:
		    	if (audioService != null)
		    	{
		    		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(pauseIntent);
		    	}
		    	break;
		        
		    case R.id.stop:
		    	if (audioService != null)
		    	{
		    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(stopIntent);
		    	}
		    	break;
		        
		    case R.id.prev:
		    	// When the service plays this list it moves tracks itself; otherwise only the
		    	// list's current index changes here and the rows are redrawn, without starting
		    	// playback.
		    	if (isPlayingThisPlaylist())
		    	{
		    		Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        	startService(previousIntent);
		    	}
		    	else
		    	{
		    		if (null != playlist)
		    		{
			        	playlist.previous();
			    		
			        	RecyclerView.Adapter a = playlistView.getAdapter();	
			        	
			        	if (a != null)
			        	{
			        		a.notifyDataSetChanged();
			        	}
		    		}
		    		else
		    		{
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    	}
		    	break;
		        
		    case R.id.next:
		    	if (isPlayingThisPlaylist())
		    	{
		    		Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        	startService(nextIntent);
		    	}
		    	else
		    	{
		    		if (null != playlist)
		    		{
			        	playlist.advance(Playlist.AdvanceReason.MANUAL);
			        	RecyclerView.Adapter a = playlistView.getAdapter();	
			        	
			        	if (a != null)
			        	{
			        		a.notifyDataSetChanged();
			        	}
		    		}
		    		else
		    		{
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    	}
		    	break;
		        
		    case R.id.indicator_shuffle:
		    	// Toggles between the two modes and shows the new state in a toast.
		    	if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
		    	{
		    		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	}
		    	else
		    	{
		    		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
		    	break;
		        
		    case R.id.indicator_repeat:
    			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, naming each new
    			// mode in a toast.
    			RepeatMode repeatMode = getRepeatMode();
    			
    			switch (repeatMode)
    			{
    				case OFF:
    					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    					break;
    					
    				case ONE_TRACK:
    					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    					break;
    					
    				case ALL_TRACKS:
    					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    					break;
    					
    				default:
    					break;
    			}
    			break;
		        
		    default:
		        break;
    	}

    }
	
	/**
	 * Returning from the write-settings screen resumes the stored action only if access is now
	 * granted; resultCode is not consulted, only canWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	switch (requestCode)
    	{
    		case WRITE_SETTINGS_PERMISSION_REQUEST:
				// setRingtoneWithPermission clears the stored pair itself once it acts; on refusal
				// the pair is cleared here.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
					{
						setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, intent);
    }
	
	// RecyclerView - AudioListAdapter.ItemClickListener
	
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
	}
	
	// RecyclerView - AudioListAdapter.ContextMenuCreator
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			
			if (null != item)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CMI_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony, since a device without a phone has no
			// ringtone to set.
			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(CMI_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				contextMenu.add(CMI_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				contextMenu.add(CMI_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(CMI_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Other classes
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another list's playback does not change these controls.
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app819171.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else, null included.
				switch (PlaybackState.valueOf(newState))
				{
				case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
	
				// While paused the current-time text blinks until the next Playing, Preparing or
				// Stopped state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					
			        if (blinkController != null)
					{
						blinkController.start();
					}
					
					break;
					
				// A new track is preparing, so its title is shown and the time and bar go back to
				// 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					stopBlinking();
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
				{
					// The seek bar is looked up again because onStop may have cleared it.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// A real title is blanked on stop, while the no_track placeholder is left in
					// place.
					if (null != statusText)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
				}
				break;
				
				default:
					break;
				}
				
				// Every state change redraws the rows so each shows its current playing state.
				RecyclerView.Adapter a = playlistView.getAdapter();	
	        	
	        	if (a != null)
	        	{
	        		a.notifyDataSetChanged();
	        	}
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until a seek bar is known.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track placeholder; text arriving while the service is
				// stopped and a real title is showing becomes "" so the bar stays blank.
				if ((s == null) || (s.length() == 0))
				{
					s = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						s = "";
					}
				}
				
				setTrackTitle(s);
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev722938.app819171.broadcast.ERROR".equals(action))
			{
	            // An error message replaces the title text; a missing message leaves the title
	            // unchanged.
	            String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
	            
	            if (null != errorMessage)
	            {
	            	setTrackTitle(errorMessage);
	            }
			}
		}
    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			
            if ("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
			else if ("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR".equals(action))
			{
		    }
        }
    }
    
    /**
     * Loaded or expanded lists replace the shown playlist and are passed to the service; a list
     * that could not be loaded triggers a new expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			
            if ("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
        		// Worked out before the field is replaced: the service is pointed at the new list
        		// afterwards only when it holds none or holds the one this screen showed until
        		// now.
        		boolean needToRestart = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        		// Modes are read before the swap and set on the new list, so a loaded list keeps
        		// the modes currently in use.
        		RepeatMode repeatMode = getRepeatMode();
        		ShuffleMode shuffleMode = getShuffleMode();
        		
        		Playlist result = Audio361031_PlaylistManager.getCurrentPlaylist();
        		
            	if (result != null)
            	{
            		playlist = result;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		// Syncing runs before the view refresh so the service's current index is
            		// carried into the new list before rows are drawn.
            		syncServicePlaylist(playlist);
        			
            		refreshPlaylistView();
            		
            		updateShuffleIndicator(getShuffleMode());
            		updateRepeatIndicator(getRepeatMode());

            		// The loaded list is saved back at once through the manager.
            		savePlaylist();
            		
            		if (needToRestart)
            		{
            			audioService.setPlaylist(playlist);
            			audioService.loadState = 0;
            		}
            		
            		updateSeekBar();
            		
    		   		// A paused track in this list resumes blinking after the list swap.
    		   		if ((null != audioService) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused))
    		   		{
    			        if (blinkController != null)
    					{
    						blinkController.start();
    					}
					}
            	}
            }
            else if ("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// A list that could not be loaded is built again from the resource arrays.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
        		boolean needToRestart = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        		RepeatMode repeatMode = getRepeatMode();
        		ShuffleMode shuffleMode = getShuffleMode();
        		
        		Playlist result = Audio361031_PlaylistManager.getCurrentPlaylist();

            	if (result != null)
            	{
            		playlist = result;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		syncServicePlaylist(playlist);

     		        refreshPlaylistView();
            		
            		updateShuffleIndicator(getShuffleMode());
            		updateRepeatIndicator(getRepeatMode());
            		
            		if (needToRestart)
            		{
            			audioService.setPlaylist(playlist);
            			audioService.loadState = 0;
            		}
            	}

            	// The spinner is collapsed even when the manager returned no list.
            	hideRefreshItem();
            }
            else if ("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
            	// other string.
            	String status = intent.getStringExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.STATUS");
            	
            	if (status != null)
            	{
            		switch (PlaylistStatus.valueOf(status))
            		{
            		case ERROR_EXPANDING:
        	            hideRefreshItem();
        	            break;
        	            
        	        default:
        	        	break;
            		}
            	}
            }
        }
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
    	// Takes the service from the binder, redraws the controls, and reconciles the service's
    	// list with the shown one before playing any pending track.
    	public void onServiceConnected(ComponentName className, IBinder localBinder)
    	{
    	    audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
	        
	        serviceBound = true;
	        
	        updateSeekBar();

		   	// A track of this list left paused starts blinking again, since onStop stopped the
		   	// blinking.
		   	if ((null != audioService) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused))
		   	{
		        if (blinkController != null)
				{
					blinkController.start();
				}
			}
	        
            if ((playlist != null) && (audioService != null))
            {
	    		Playlist currentPlaylist = audioService.getPlaylist();
	    		
	    		// A service with no list or an empty one takes this screen's list; one holding the
	    		// same playlist is adopted so screen and service share one instance; a different,
	    		// non-empty list is left alone.
	    		if ((null == currentPlaylist) || (currentPlaylist.size() == 0))
	    		{
	    			audioService.setPlaylist(playlist);
	        		audioService.loadState = 0;
		    		audioService.setAutoAdvance(false);
	    		}
	    		else if (playlist.isSamePlaylist(currentPlaylist))
            	{
	    			playlist = currentPlaylist;
            		audioService.loadState = 0;
		    		audioService.setAutoAdvance(false);
            		
                    AudioListAdapter a = (AudioListAdapter)playlistView.getAdapter();
                    
                    if (a != null)
                    {
                		a.setPlaylist(currentPlaylist);
                    }
            	}
	            
            	// A launch track wins over startPlaybackPending; both are cleared once one is
            	// played.
            	if (pendingAutoPlayTrack >= 0)
                {
                	playTrackAt(pendingAutoPlayTrack);
        			pendingAutoPlayTrack = -1;
                	startPlaybackPending = false;
                }
            	else if (startPlaybackPending)
                {
                	playTrackAt(0);
                	startPlaybackPending = false;
                }
            }
            
            updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
    	}
	    
    	// Only the flag is cleared here; audioService keeps its last reference until onDestroy.
    	public void onServiceDisconnected(ComponentName className)
    	{
			serviceBound = false;
    	}
    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// setCacheFile is called right after the cast with no null check, so it fails if the
			// binder's reference comes back null.
			audioCacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is set first, then the named file is passed to mergeAndDelete,
			// then the sync pass starts.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio361031_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio361031.this;
			cacheTask.execute();
		}

		// loadingTask is also cleared when the cache service goes away.
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadingTask = null;
		}
	};

    /**
     * Reconciles cache entries for each track with files on disk and with what the service is
     * playing, off the main thread, returning a Boolean that says whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
    	Audio361031 activity;
    	
    	protected final Object doInBackground(Object... data)
		{
	    	boolean innerChanged = false;
    		
    		// Nothing is checked without both a playlist and a bound cache service; the result is
    		// then false.
    		if ((activity.playlist != null) && (activity.audioCacheService != null))
    		{
        		// onWifi gates every disk check, so with it false each file counts as absent;
        		// onMobileData gates starting queued downloads.
        		boolean onWifi = NetworkUtils.isCachingEnabled();
        		boolean onMobileData = NetworkUtils.isAutoDownloadEnabled();
        		
        		if (activity.audioService != null)
        		{
            		boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            		// When the service plays another list, AudioItem.empty() stands as the current
            		// item so no track here matches.
            		AudioItem audioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
            		
		    		int count = activity.playlist.size();
		    		
		    		for (int i = 0; i < count; i++)
		    		{
		    			// Checked at each track so onStop's cancel ends the pass within one item.
		    			if (isCancelled())
		    			{
		    				break;
		    			}
		    			
		    			AudioItem item = activity.playlist.getItem(i);
		    			
		    			if (item != null)
		    			{
							String uri = item.uri;
							
							boolean currentItem = item.isSameAs(audioItem);
							
			    			if (activity.audioCacheService.contains(uri))
			    			{
			    				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			    				
			    				// A kept entry whose file is not found is marked not downloaded.
			    				// Example: keep true and onWifi false make onDisk false, so
			    				// setDownloaded(uri, false) runs.
			    				if (cacheItem.keep)
			    				{
			    					boolean onDisk = onWifi && activity.isCachedFileOnDisk(cacheItem.fileName);
			    					
			    					if (!onDisk)
			    					{
				    					activity.audioCacheService.setDownloaded(uri, false);
				    					innerChanged = true;
			    					}
			    				}
			    				else if (cacheItem.state == CacheState.DOWNLOADED)
			    				{
			    					boolean onDisk = onWifi && activity.isCachedFileOnDisk(cacheItem.fileName);
	
			    					if (onDisk)
			    					{
				    					activity.audioCacheService.setDownloaded(uri, true);
			    					}
			    					else
			    					{
				    					activity.audioCacheService.setState(uri, CacheState.NONE);
			    					}
				    				
									innerChanged = true;
			    				}
			    				
			    				// newState is read from the cacheItem got above.
			    				CacheState newState = cacheItem.state; 
			    				
			    				// Queued entries start downloading only when onMobileData allows
			    				// it and the item is downloadable and not a live stream.
			    				if (onMobileData && (newState == CacheState.QUEUED))
			    				{
			    					if (item.isDownloadable() && !item.source.isLiveStream())
			    					{
				    					activity.audioCacheService.download(item.uri);
			    					}
			    				}
			    				else if ((newState == CacheState.PLAYING) || (newState == CacheState.STREAMING))
			    				{
			    					if (!playingThis || !currentItem)
			    					{
				    					activity.audioCacheService.setState(uri, CacheState.STOPPED);
										innerChanged = true;
			    					}
			    				}
			    			}
			    			
			    			// The current track's mark follows the service, streaming or playing
			    			// while it plays and paused while it pauses, whether or not the track
			    			// has a cache entry.
			    			if (playingThis && currentItem)
			    			{
	    						if (activity.audioService.isPlaying())
	    						{
			    					if (activity.audioService.isStreaming())
			    					{
			    						activity.audioCacheService.setState(uri, CacheState.STREAMING);
										innerChanged = true;
			    					}
			    					else
			    					{
			    						activity.audioCacheService.setState(uri, CacheState.PLAYING);
										innerChanged = true;
			    					}
	    						}
	    						else if (activity.audioService.isPaused())
	    						{
		    						activity.audioCacheService.setState(uri, CacheState.PAUSED);
		    						innerChanged = true;
	    						}
			    			}
		    			}
		    		}
        		}
        		else
        		{
		    		// Without a playback service only the file checks run; playing marks are left
		    		// as they are.
		    		int count = activity.playlist.size();
		    		
		    		for (int i = 0; i < count; i++)
		    		{
		    			if (isCancelled())
		    			{
		    				break;
		    			}
		    			
		    			AudioItem item = activity.playlist.getItem(i);
		    			
		    			if (item != null)
		    			{
							String uri = item.uri;
			    			
			    			if (activity.audioCacheService.contains(uri))
			    			{
			    				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			    				
			    				if (cacheItem.keep)
			    				{
			    					boolean onDisk = onWifi && activity.isCachedFileOnDisk(cacheItem.fileName);
			    					
			    					if (!onDisk)
			    					{
				    					activity.audioCacheService.setDownloaded(uri, false);
				    					innerChanged = true;
			    					}
			    				}
			    				else if (cacheItem.state == CacheState.DOWNLOADED)
			    				{
			    					boolean onDisk = onWifi && activity.isCachedFileOnDisk(cacheItem.fileName);
	
			    					if (onDisk)
			    					{
				    					activity.audioCacheService.setDownloaded(uri, true);
			    					}
			    					else
			    					{
				    					activity.audioCacheService.setState(uri, CacheState.NONE);
			    					}
				    				
									innerChanged = true;
			    				}
			    			}
		    			}
		    		}
        		}
    		}
    		else if (activity.playlist != null)
    		{
    			AudioCacheService service = activity.audioCacheService;
    		}
    		
    		return innerChanged;
		}
    	
    	protected final void onCancelled()
    	{
		}
		
    	/**
    	 * A cancelled pass changes nothing; otherwise the rows are redrawn when any entry changed.
    	 */
    	protected final void onPostExecute(Object result)
		{
    		Boolean changed = (Boolean)result;
    		
    		if (!isCancelled())
    		{
				if (changed && (activity.playlistView != null))
				{
			    	RecyclerView.Adapter a = activity.playlistView.getAdapter();	
			    	
			    	if (a != null)
			    	{
			    		a.notifyDataSetChanged();
			    	}
				}
			}
		}
    }

    // Methods
    
	private static String getEventName()
    {
    	// Gives "audio_event": "Audio".toLowerCase() is "audio", then "_event" is appended.
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog and opens
     * the details dialog with live-stream figures when a real result arrived.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (null != handler)
		{
	        handler.post(new Runnable()
	        {
	            public void run()
	            {
					removeDialog(3);
	
					String stats = "";
					
					// Stats are built only for a real result; LoadResult.empty() is compared by
					// identity, so only that exact object counts as no data.
					if ((null != result) && (result != LoadResult.empty()))
					{
						// Uses the platform line separator so the figures appear on separate
						// lines.
						String newLine = System.getProperty("line.separator");
						
						// A song title from the stream is added below the item title after a blank
						// line, e.g. "My Station", then a blank line, then "Current Song".
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// A non-zero status reads as online, zero as offline; listener counts and
						// bitrate follow on their own lines.
						stats = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						stats += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
						stats += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
						stats += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
						stats += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					// The figures go in the status row; artist, album and year are emptied so
					// those rows are hidden for streams.
					trackInfoShoutcast = stats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					hasNewHtml(item.uri);
	            }
	        });
		}
    }
    
    /**
     * Ends a track info fetch: no task runs and no item waits for its info any more.
     */
    private void resetTrackInfo()
    {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
    }
    
    /**
     * Sets the details dialog's scroll back to the top.
     */
    private void resetTrackInfoScroll()
    {
		trackInfoScrollY = 0;
    }
    
	/**
	 * The same listener serves OK and Cancel, so each listener passed here switches on which
	 * button was pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Stores the pending action and index, then asks the user; OK opens the system write-settings
	 * screen for this package, whose return lands in onActivityResult, and any other answer clears
	 * the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
							
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app819171"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
							
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Null or empty text shows nothing; otherwise the single reused toast shows the new text.
	 */
	private void showToast(String text)
	{
		if ((null != text) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
    private boolean hasNewHtml(String uri)
    {
    	if (null != uri)
    	{
    		return !uri.equals(lastBadHtml);
    	}
    	
		return false;
    }
    
    /**
     * True only with a bound cache service and a non-empty name for a file that exists inside the
     * cache directory.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
    	return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }
    
    /**
     * The play state counts only when the service is present and playing this screen's list;
     * exactly one of play and pause is then visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	if ((null != audioService) && isPlaying && isPlayingThisPlaylist())
    	{
    		isPlaying = true;
    	}
    	else
    	{
    		isPlaying = false;
    	}
    	
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
	        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the time view is known; otherwise it stops the ticks and leaves the
        // time text visible.
        if ((blinkController == null) || (currentTimeView == null))
        {
        	return;
        }
        
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Each tick sets the time text's visibility from blinkVisible and then flips it, so successive
     * ticks alternate visible and invisible.
     */
    private BlinkHandler blinkController = new BlinkHandler(new Runnable()
    {

        public void run()
        {
        	if (currentTimeView != null)
        	{
	            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            blinkVisible = !blinkVisible;
        	}
        }
    });
    
	/**
	 * statusText is updated even when the view is missing, so the text is saved and shown once the
	 * view is found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
	}

    /**
     * Looks the seek bar up again each call. Without a service playing this list the controls show
     * idle at 0:00 with no_track; otherwise they show the loaded track's position and duration and
     * accept drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

		        stopBlinking();
		        
		        RecyclerView.Adapter a = playlistView.getAdapter();

	        	if (a != null)
	        	{
			    	a.notifyDataSetChanged();
	        	}
			}
			else
			{
				seekBar.setEnabled(true);
				
				if (audioService.isTrackLoaded())
				{
					// The bar's range is the track duration, in the same units as the positions
					// set below.
					seekBar.setMax(audioService.getDuration());

			        // The title is taken from the service only when none is shown or only the
			        // placeholder is.
			        if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
			        {
			            setTrackTitle(audioService.getNowPlayingText());
			        }

					int position = audioService.getPosition();
					String text = "0:00";
					
					// A position of -1 means none is known, so the bar and text stay at 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText(text);

					text = "0:00";
					position = audioService.getDuration();
					
					if (position != -1)
					{
						text = TimeFormatter.format(position);
					}
					
		            setTotalTimeText(text);
		            
		            // While playing, progressUpdater is scheduled one second later to keep the bar
		            // moving.
		            if (audioService.isPlaying())
		            {
						seekBar.postDelayed(progressUpdater, 1000);
		            }
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Only user drags act; a drag seeks only while the service plays this list,
					// but the time text always follows the thumb.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }
    
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
     * Runnable to update UI while playing
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
        	AudioService service = audioService;
			
			if (service == null)
			{
				return;
			}

			SeekBar bar = seekBar;
			
			if (bar != null)
			{
				int position = service.getPosition();
				String text = "0:00";
				
				if (position != -1)
				{
					bar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else
				{
					// ProgressBar clamps -1 to its minimum, so the bar shows the start while the
					// text stays 0:00.
					bar.setProgress(position);
				}

				setCurrentTimeText(text);
				
				if (service.isPlaying())
				{
					bar.postDelayed(progressUpdater, 1000);
				}
			}
        }
    };

	private boolean isPlayingThisPlaylist()
    {
		// True only when both exist and the service's list is the same playlist as the one shown.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private SharedPreferences getPrefs()
    {
    	// Named preferences file holding the shuffle and repeat modes, separate from the activity
    	// preferences used for the list position.
    	return getSharedPreferences("com.mivorio.dev722938.app819171.AudioActivity", MODE_PRIVATE);
    }
    
    private RepeatMode getSavedRepeatMode()
    {
    	SharedPreferences prefs = getPrefs();
    	// Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode makes
    	// valueOf throw.
    	return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }
    
    private ShuffleMode getSavedShuffleMode()
    {
    	SharedPreferences prefs = getPrefs();
    	return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    private ShuffleMode getShuffleMode()
    {
    	// getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist, service
    	// and default fallbacks apply only when no preferences object is returned.
    	ShuffleMode mode = getSavedShuffleMode();
    	
    	if (mode == null)
    	{
    		if (playlist != null)
    		{
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
    			mode = audioService.getShuffleMode();
    		}
        	else
        	{
        		mode = ShuffleMode.SEQUENTIAL;
        	}
    	}
    	
    	return mode;
    }
    
    private RepeatMode getRepeatMode()
    {
    	RepeatMode mode = getSavedRepeatMode();
    	
    	if (mode == null)
    	{
    		if (playlist != null)
    		{
    			mode = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			mode = audioService.getRepeatMode();
    		}
        	else
        	{
        		mode = RepeatMode.OFF;
        	}
    	}
    	
    	return mode;
    }
    
    /**
     * Sequential mode shows the shuffle icon in the secondary tint and shuffle mode tints it
     * primary; other values reset the icon and return early.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	
    	if (shuffleButton != null)
    	{
    		int color;
    		
    		switch (mode)
    		{
    			case SEQUENTIAL:
    				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				color = secondaryTint;
    				break;
    				
    			case SHUFFLE:
    				color = primaryTint;
    				break;
    				
    			default:
    				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    				return;
    		}
    		
    		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Sets the mode on the shown list and on the service's list, shuffling each when turning
     * shuffle on, then updates the indicator, stores the mode and shows any message.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
    	if (playlist != null)
    	{
    		playlist.shuffleMode = mode;
    		
    		if (mode == ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}
    	
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = mode;
    		
    		// The service's list is shuffled only when there is no shown list or hasSameOrder
    		// reports the two orders differ, so a list that was just shuffled above is not
    		// shuffled a second time.
    		if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
    		{
    			servicePlaylist.shuffle();
    		}
    	}
    	
    	updateShuffleIndicator(mode);
    	
    	SharedPreferences prefs = getPrefs();
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", mode.name());
    			// commit writes synchronously, so the stored mode is in place before the next
    			// read.
    			editor.commit();
    		}
    	}
    	
    	if ((message != null) && (message.length() > 0))
    	{
    		showToast(message);
    	}
    }
    
    /**
     * OFF shows the plain repeat icon dim, ONE_TRACK the repeat-one icon in the primary tint,
     * ALL_TRACKS the plain icon in the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
    	ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    	
    	if (repeatView != null)
    	{
    		int color;
    		
    		switch (mode)
    		{
    			case OFF:
    				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				color = secondaryTint;
    				break;
    				
    			case ONE_TRACK:
    				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				color = primaryTint;
    				break;
    				
    			case ALL_TRACKS:
    				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
    				color = primaryTint;
    				break;
    				
    			default:
    				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    				return;
    		}
    		
    		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Applies the mode to the service and the shown list, updates the indicator and stores the
     * mode name under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}
    	
    	updateRepeatIndicator(mode);
    	
    	SharedPreferences prefs = getPrefs();
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	
    	if ((message != null) && (message.length() > 0))
    	{
    		showToast(message);
    	}
    }
    
    private boolean hasTelephony()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no
    	// phone.
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
    	// Before API 23 there is no runtime check for writing system settings, so access counts as
    	// granted.
    	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and setAsSound only passes the three known types.
     */
    private String getSoundTypeName(int type)
    {
		int resId = 0;
		
    	switch (type)
    	{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	String soundTypeName = getString(resId);
    	
    	return soundTypeName;
    }
    
    /**
     * Checks storage, playlist, index, live stream and telephony in turn, with a toast for each
     * failure, and otherwise starts SetRingtoneService with the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int index, int type)
    {
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			
			if (playlist != null)
			{
				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// allowed on devices without one.
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
				            Intent intent = new Intent(this, SetRingtoneService.class);
				            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", item);
				            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", type);
				            startService(intent);
						}
					}
		        }
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * type is the CMI constant and also serves as the storage permission request code, so
     * onRequestPermissionsResult switches on the same values; with access already granted
     * CMI_RINGTONE, for example, leads to TYPE_RINGTONE.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
		pendingRequestCode = type;
		pendingItemIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android suggests a rationale, the user sees an explanation first and the
			// request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio361031.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
								
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
    	{
    		switch (type)
    		{
    			case CMI_RINGTONE:
    		    	setAsSound(index, RingtoneManager.TYPE_RINGTONE);
    				break;
    				
    			case CMI_NOTIFICATION:
    		    	setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    				
    			case CMI_ALARM:
    		    	setAsSound(index, RingtoneManager.TYPE_ALARM);
    				break;
    				
    			default:
    				break;
    		}
    		
			// The pending pair is cleared once the action has run.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
    	}
    }
    
    /**
     * requestCode is the CMI value stored by setRingtoneWithPermission, and the track comes from
     * pendingItemIndex; the pair is cleared afterwards whatever the outcome.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CMI_RINGTONE:
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			    {
			    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			    }
				break;

			case CMI_NOTIFICATION:
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			    {
			    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			    }
				break;

			case CMI_ALARM:
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			    {
			    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			    }
				break;

			default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
	{
		// WHITE means no swatch color was found, so the control bar keeps its background.
		if (toolbarColor != Color.WHITE)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// The content color becomes the primary tint for the control bar, unless it is WHITE.
		applyThemeColors(contentColor);		
	}

	/**
	 * WHITE takes the primary tint from the toolbar theme; any other value is used as it is. The
	 * secondary tint starts equal to the primary and is derived from the theme when one exists.
	 */
	private void applyThemeColors(int contentColor)
    {
		if (contentColor == Color.WHITE)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0)
			{
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else
		{
			primaryTint = contentColor;
		}

		secondaryTint = primaryTint;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (themeId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryTint);
		}
		
		// Buttons and time texts take the primary tint; the shuffle and repeat indicators take the
		// secondary tint until their update methods run.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		
		if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
    }
	
	/**
	 * Asks the manager service to load the saved playlist file with the given max age in
	 * milliseconds; PlaylistManagerReceiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.action.LOAD", null, this, Audio361031_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361031_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Hands the manager a new list named with PLAYLIST_KEY and the current modes, sends it the
     * resource array ids with save-after-expanding set, and shows the spinner until an expanded or
     * error broadcast hides it.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361031_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_KEY;
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The list is set on the manager before startService so the service finds it already in
		// place.
		Audio361031_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361031_track_files);
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361031_track_titles);
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361031_track_descriptions);
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361031_track_types);
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361031_playlist.json");
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
        startService(intent);
        showRefreshItem();
    }
    
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.mivorio.dev722938.app819171.Audio361031.PlaylistManager.action.SAVE", null, this, Audio361031_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "Audio361031_playlist.json");
    	// The shown list is set on the manager before the save request is sent.
    	Audio361031_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    // Hands a reloaded playlist to the service, keeping the position of the track it is on.
    private void syncServicePlaylist(Playlist target)
    {
    	if ((audioService != null) && (target != null))
    	{
    		Playlist currentPlaylist = audioService.getPlaylist();
    		
    		if (currentPlaylist != null)
    		{
    			Playlist.prepare();
    			
    			// When the service's list equals the shown field nothing is matched up; otherwise
    			// the service's current track is located in the target.
    			if (!currentPlaylist.isEqualTo(playlist))
    			{
    				// A list that is not the same playlist leaves the service untouched and
    				// returns before setPlaylist.
    				if (!currentPlaylist.isSamePlaylist(target))
    				{
    					return;
    				}
    				
    				int currentIndex = currentPlaylist.getCurrentIndex();
    				
    				// When the service's index does not point at its current item, the item is
    				// looked up in target by identity and then by uri. Example: a current item
    				// with uri "b" at index 1 of the new list gives index 1; no match gives -1.
    				if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = audioService.getCurrentItem();
    					
    					if (null != currentItem)
    					{
    						currentIndex = target.indexOf(currentItem);
    						
    						if (-1 == currentIndex)
    						{
    							currentIndex = target.indexOfUri(currentItem.uri);
    						}
    					}
    					else
    					{
    						currentIndex = -1;
    					}
    				}
    				
    				// An index outside the target, such as -1, leaves the target's current index
    				// unchanged.
    				if (target.isValidIndex(currentIndex))
    				{
    					target.setCurrentIndex(currentIndex);
    				}
    			}
    			
    			// The new list takes the service's playback state so rows draw as playing or
    			// paused.
    			target.playerState = audioService.getPlaybackState();
    		}
    		
    		audioService.setPlaylist(target);
    		audioService.loadState = 0;
    	}
    }
    
	private void showRefreshItem()
	{
		// Without a menu item yet, progressRunning records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}

	private void restoreListPosition()
    {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		if (settings != null)
		{
			// Defaults to row 0 when nothing has been saved.
			int positionIndex = settings.getInt(PREF_LIST_INDEX, 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(positionIndex);
			}
		}
    }

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, so 0 is saved instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
					
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
    }
	
	/**
	 * Marks the index current, hands the list to the service and sends a play intent for it.
	 * Nothing plays without an adapter item at the index or a service; when the service is not yet
	 * bound the intent is also used to bind it.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.loadState = 0;
			audioService.setAutoAdvance(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Dropped so the next title update finds the view again.
			trackTitleView = null;
			
			// Binding with the play intent returns early; the controls are redrawn later by
			// onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updateSeekBar();
		}
	}
	
	@Override
    public void onBackPressed()
	{
        super.onBackPressed();
    }
	
	@Override
	protected void setContentView()
	{
		// Layout set by the superclass's content hook.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
    
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared helper with the "material" argument.
		return navigationHelper.canReachParent(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// AudioListAdapter
    
    public void refreshPlaylistView()
    {
    	if (null == playlistView)
    	{
    		return;
    	}
    	
    	RecyclerView.Adapter listAdapter = playlistView.getAdapter();
    	int layout = R.layout.audio_list_row_audio361031;
    	
    	if (listAdapter == null)
    	{
    		listAdapter = new AudioListAdapter(this, this, this, playlist, layout);
    		playlistView.setAdapter(listAdapter);
    	}
    	else
    	{
    		AudioListAdapter a = (AudioListAdapter)playlistView.getAdapter();
    		
    		if (a != null)
    		{
        		a.setPlaylist(playlist);
    		}
    	}

	    restoreListPosition();
    	
    	if (playlist != null)
        {
        	if (audioService != null)
        	{
        		// An auto-play track from the launching intent is played only while the service is
        		// stopped, or is paused on a different list.
        		if (pendingAutoPlayTrack >= 0)
            	{
        			boolean needToPlay = true;
        			Playlist currentPlaylist = audioService.getPlaylist();
        			
        			if (playlist.isSamePlaylist(currentPlaylist))
        			{
        				needToPlay = false;
        			}
        			
            		if (audioService.isStopped() || (audioService.isPaused() && needToPlay))
        			{
            			playTrackAt(pendingAutoPlayTrack);
        			}
            		
            		pendingAutoPlayTrack = -1;
            		startPlaybackPending = false;
            	}
        		else if (startPlaybackPending)
                {
        			// The same rule applies to startPlaybackPending, which plays track 0.
        			boolean needToPlay = true;
        			Playlist currentPlaylist = audioService.getPlaylist();
        			
        			if (playlist.isSamePlaylist(currentPlaylist))
        			{
        				needToPlay = false;
        			}
        			
            		if (audioService.isStopped() || (audioService.isPaused() && needToPlay))
        			{
                		playTrackAt(0);
        			}
            		
            		startPlaybackPending = false;
                }
        	}
        }
    }

    // Track info callbacks

    /**
     * Live-stream status listener for one item; the figures are shown with that item.
     */
    static final class StreamInfoCallback
    implements AssetLoadCallback {
        final Audio361031 activity;
        final AudioItem item;

        StreamInfoCallback(Audio361031 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        // A status page that could not be read counts as error -1 for the stream's uri; the item
        // is then shown without figures.
        @Override
        public final void onLoadComplete(AudioItem loadedItem, LoadResult audioInfo, Exception err) {
            if (err != null) {
                onLoadError(item.uri, -1);
            }
            // The item is shown even after an error, with whatever result the task passed in.
            activity.showTrackInfo(item, audioInfo);
        }

        public final void onLoadError(String html, int errorCode) {
            // Only codes -3 and -1 record the uri, so later requests for that stream skip the
            // network.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Tag listener for an asset or file track: shows the item with the artist, album and year read.
     */
    static final class TrackTagsCallback
    implements AssetLoadCallback {
        final Audio361031 activity;
        final AudioItem item;

        TrackTagsCallback(Audio361031 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Closes the progress dialog, ends the fetch and fills the rows from the tags read; a null
         * result blanks artist, album and year so those rows hide.
         */
        @Override
        public final void onLoadComplete(AudioItem trackInfo, LoadResult info, Exception err) {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Tracks never show stream figures, so the status row is cleared.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(DLG_TRACK_INFO);
        }
    }

    /**
     * Shows the item's title and description alone when its tags cannot be read.
     */
    static final class TrackInfoFallback
    implements Runnable {
        final Audio361031 activity;
        final AudioItem item;

        TrackInfoFallback(Audio361031 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Same steps as a tag result with no tags: title and description only.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(DLG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it closes that dialog and
     * tells the user no info could be got.
     */
    static final class TrackInfoUnavailable
    implements Runnable {
        final Audio361031 activity;

        TrackInfoUnavailable(Audio361031 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
