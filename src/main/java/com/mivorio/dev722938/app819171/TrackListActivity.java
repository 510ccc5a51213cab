package com.mivorio.dev722938.app819171;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists the playlist its manager expands from the track arrays and keeps in a file,
 * and shows a track's info from the row's context menu. Each screen names its manager, its arrays,
 * its track-info helpers and the fields they fill.
 */
public abstract class TrackListActivity extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Extra keys carry no screen name, unlike the action names, so every manager reads the same
     * keys.
     */
    private static final String EXTRA = "com.mivorio.dev722938.app819171.PlaylistManager.extra.";

    /**
     * The group id marks the track-info entry; its item id carries the row position.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 1;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_PROGRESS = 3;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running fetch, or null when none; cancelTrackInfoRequest clears it.
     */
    private AssetLoadTask<?> infoTask;
    /**
     * Set when the menu entry is picked and read when the progress dialog is prepared.
     */
    private AudioItem gettingTrackInfoItem;
    /**
     * Null until the info dialog is first created; showInfoFields and prepareTrackInfoDialog do
     * nothing before then.
     */
    private View trackInfoView;

    /**
     * The screen's name, which its playlist file, its playlist and its manager's actions carry.
     */
    abstract String getScreenName();

    abstract int getTitleId();

    /**
     * The manager's track arrays: files, titles, descriptions and track types.
     */
    abstract int[] getTrackArrays();

    abstract Class<?> getManagerClass();

    abstract boolean isManagerLoadingOrExpanding();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** A stream's figures come back to this listener. */
    abstract AssetLoadCallback createStreamListener(AudioItem item);

    /** An asset's or a file's tags come back to this callback. */
    abstract AssetLoadCallback createTrackInfoCallback(AudioItem item);

    /** Shows the track without its tags when its asset can't be opened. */
    abstract Runnable createNoTrackInfoTask(AudioItem item);

    /** Says that there is no track to show. */
    abstract Runnable createTrackInfoErrorTask();

    /**
     * Fills the info fields from a stream's song title and figures (both empty with no result).
     */
    abstract void setStreamInfo(AudioItem item, String songTitle, String figures);

    /**
     * Marks the info as shown or closed; the fields only go into the dialog while shown.
     */
    abstract void setTrackInfoShown(boolean shown);

    /**
     * Puts the info fields into the dialog's view (through showInfoFields) while they are shown.
     */
    abstract void updateTrackInfo();

    /**
     * Lets a screen rename the dialog's headings for what its fields hold.
     */
    void setTrackInfoHeadings(View trackInfoView) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        setToolbarTitle(getTitleId());

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A load already running in the manager is left alone; its broadcast fills the list.
        if (!isManagerLoadingOrExpanding()) {
            // A screen named Audio361036 loads Audio361036_playlist.json, the same file the expand
            // step saves to.
            startService(createLoadIntent(getScreenName() + "_playlist.json"));
        }
    }

    private String getManagerPrefix() {
        // For Audio361036 this gives com.mivorio.dev722938.app819171.Audio361036.PlaylistManager.,
        // the prefix before every broadcast and action name.
        return "com.mivorio.dev722938.app819171." + getScreenName() + ".PlaylistManager.";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from start to stop only; the null check keeps it to one registration, and
        // broadcasts sent while stopped are missed.
        if (playlistManagerReceiver == null) {
            String manager = getManagerPrefix();
            IntentFilter broadcastFilter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(manager + "broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(manager + "broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }
    }

    @Override
    public void onStop() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onStop();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String manager = getManagerPrefix();

            if ((manager + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (manager + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist tempPlaylist = getManagerPlaylist();

                // A null playlist from the manager leaves the list as it was.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // A new adapter on every load or expand; this screen is its context, click
                    // listener and context-menu creator.
                    recyclerView.setAdapter(new AudioListAdapter(TrackListActivity.this, TrackListActivity.this,
                            TrackListActivity.this, playlist, R.layout.audio_list_row_audio361016));
                }
            } else if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist exists, so it is built from the resource arrays and saved.
                startPlaylistExpand();
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist, then asks it to fill that list from the resource
     * arrays and save the result.
     */
    private void startPlaylistExpand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The playlist is named "<screen>/playlist", for example Audio361036/playlist.
        expander.name = getScreenName() + "/playlist";
        expander.className = getClass().getName();
        // The empty playlist is set in the manager before the EXPAND intent is sent.
        setManagerPlaylist(expander.build());

        // Needs at least four entries in the order files, titles, descriptions, track types; fewer
        // throws here.
        int[] arrays = getTrackArrays();
        Intent manageIntent = new Intent(getManagerPrefix() + "action.EXPAND", null,
                getApplicationContext(), getManagerClass());
        manageIntent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        manageIntent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        manageIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        manageIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        manageIntent.putExtra(EXTRA + "FILENAME", getScreenName() + "_playlist.json");
        // Makes the manager write the filled list to the file that onCreate loads next time.
        manageIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(manageIntent);
    }

    /**
     * A tap does nothing here; the rows only offer their context menu.
     */
    @Override
    public void onTrackSelected(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Before the first load broadcast there is no playlist, so rows offer no menu.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position goes in as the item id and comes back through getItemId.
            menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries of other groups, or a pick before any playlist, go to the superclass.
        if (item.getGroupId() != CONTEXT_MENU_TRACK_INFO_ID || playlist == null) {
            return super.onContextItemSelected(item);
        }
        // The fetch itself starts in onPrepareDialog, which reads gettingTrackInfoItem.
        gettingTrackInfoItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_TRACK_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept so the info fields can be written into it later; a removed and recreated
                // dialog inflates a fresh view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                setTrackInfoHeadings(trackInfoView);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and back both mark the info closed, so late updates stop reaching
                            // the view.
                            setTrackInfoShown(false);
                        } }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setTrackInfoShown(false);
                        } }).create();
            }

            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch.
                        if (infoTask != null) {
                            // Interrupts the running load; the request is then forgotten, and the
                            // dialog is removed so the next pick builds a new one.
                            infoTask.cancel(true);
                        }
                        cancelTrackInfoRequest();
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    } });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are written again on every show of the info dialog.
            updateTrackInfo();
        } else if (id == DIALOG_TRACK_PROGRESS) {
            final AudioItem item = gettingTrackInfoItem;

            // The helpers that swap the dialogs are posted, since this prepare call is still
            // running; the tasks answer later on the main thread.
            if (item == null) {
                // An item that couldn't be found shows the error instead of a fetch.
                handler.post(createTrackInfoErrorTask());
            } else if (item.source.isLiveStream()) {
                // Live stream, so ask the server for its figures
                StreamInfoTask streamTask = new StreamInfoTask(createStreamListener(item));
                infoTask = streamTask;
                streamTask.execute(item.uri);
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(createTrackInfoCallback(item));
                infoTask = assetTask;
                try {
                    // openFd throws for an asset that was not shipped; the track is then shown
                    // with its own title and description.
                    assetTask.execute(getAssets().openFd(item.uri));
                } catch (IOException e) {
                    infoTask = null;
                    handler.post(createNoTrackInfoTask(item));
                }
            } else {
                FileInfoTask fileTask = new FileInfoTask(createTrackInfoCallback(item));
                infoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    /**
     * Shows a stream's figures, or with no result (the request failed) the track alone, in place
     * of the progress dialog.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        // Order matters: spinner gone, request forgotten, scroll reset, fields filled and marked
        // shown, then the dialog, whose prepare writes the fields.
        removeDialog(DIALOG_TRACK_PROGRESS);
        cancelTrackInfoRequest();
        prepareTrackInfoDialog();
        String songTitle = "";
        String figures = "";

        // A null or empty result leaves both strings empty, so only the track's own fields show.
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // Any non-zero status reads as online. With the test page's figures the text runs
            // "Online", "Listeners: 5 (3 unique)", "Peak listeners: 9", "Max listeners: 100",
            // "Bitrate: 128 kbps", one per line.
            figures = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, result.bitrate);
            songTitle = result.getSongTitle();
        }
        setStreamInfo(item, songTitle, figures);
        updateTrackInfo();
        // Marked shown before showDialog; updateTrackInfo in onPrepareDialog writes only while
        // shown.
        setTrackInfoShown(true);
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Forgets the request that has answered or been given up.
     */
    void cancelTrackInfoRequest() {
        infoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * A title read from the track, or a stream's song title, follows the track's.
     */
    static String withSongTitle(String title, String songTitle) {
        String newLine = System.getProperty("line.separator");
        // A null or empty song title returns the title alone; otherwise a blank line separates
        // them, as in "Radio", blank line, "Test Song".
        return songTitle == null || songTitle.length() == 0 ? title : title + newLine + newLine + songTitle;
    }

    /**
     * Puts the info fields into the dialog's view once it exists; empty fields hide their heading,
     * line and text together.
     */
    void showInfoFields(String title, String artist, String album, String year, String shoutcast,
            String description) {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
        showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showInfoField(int headingId, int lineId, int textId, String text) {
        // A null or empty value hides its heading, line and text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Each track's info opens at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            // Without this a reused dialog keeps the scroll of the previous track.
            trackInfoView.scrollTo(0, 0);
        }
    }
}
