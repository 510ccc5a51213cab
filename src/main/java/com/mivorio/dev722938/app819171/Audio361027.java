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
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361027 extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    private static final String PLAYLIST_FILENAME = "Audio361027_playlist.json";
    private static final String MANAGER = "com.mivorio.dev722938.app819171.Audio361027.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev722938.app819171.PlaylistManager.extra.";

    private static final int CONTEXT_MENU_TRACK_INFO_ID = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    // Written by the track-info helpers; the info dialog shows them.
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AssetLoadTask<?> infoTask;
    private AudioItem gettingTrackInfoItem;
    private View trackInfoView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        setToolbarTitle(R.string.Audio361027_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A load already running in the manager is left alone; its broadcast fills the list.
        if (!Audio361027_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio361027_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(MANAGER + "broadcast.ERROR");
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

            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist tempPlaylist = Audio361027_PlaylistManager.getSharedPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    recyclerView.setAdapter(new AudioListAdapter(Audio361027.this, Audio361027.this,
                            Audio361027.this, playlist, R.layout.audio_list_row_audio361016));
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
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
        expander.name = "Audio361027/playlist";
        expander.className = getClass().getName();
        Audio361027_PlaylistManager.setSharedPlaylist(expander.build());

        Intent manageIntent = new Intent(MANAGER + "action.EXPAND", null,
                getApplicationContext(), Audio361027_PlaylistManager.class);
        manageIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio361027_track_files);
        manageIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio361027_track_titles);
        manageIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361027_track_descriptions);
        manageIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361027_track_types);
        manageIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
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
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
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
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.heading_file);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoReady = false;
                        } }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoReady = false;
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
                            infoTask.cancel(true);
                        }
                        cancelTrackInfoLookup();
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
            displayArtwork();
        } else if (id == DIALOG_TRACK_PROGRESS) {
            final AudioItem item = gettingTrackInfoItem;

            // The helpers that swap the dialogs are posted, since this prepare call is still
            // running; the tasks answer later on the main thread.
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.source.isLiveStream()) {
                // Live stream, so ask the server for its figures
                StreamInfoTask streamTask = new StreamInfoTask(new ItemLoadListener(this, item));
                infoTask = streamTask;
                streamTask.execute(item.uri);
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new ItemInfoCallback(this, item));
                infoTask = assetTask;
                try {
                    assetTask.execute(getAssets().openFd(item.uri));
                } catch (IOException e) {
                    infoTask = null;
                    handler.post(new ItemNoInfoRunnable(this, item));
                }
            } else {
                FileInfoTask fileTask = new FileInfoTask(new ItemInfoCallback(this, item));
                infoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    /**
     * Shows a stream's figures, or with no result (the request failed) the track's title and
     * location alone, in place of the progress dialog. A song title follows the track's.
     */
    void saveTrackInfo(AudioItem item, LoadResult result) {
        removeDialog(DIALOG_TRACK_PROGRESS);
        cancelTrackInfoLookup();
        infoTitle = item.title;
        infoComment = "";

        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            infoComment = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, result.bitrate);
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.title + newLine + newLine + result.getSongTitle();
            }
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoLocation = item.uri;
        displayArtwork();
        trackInfoReady = true;
        scheduleClearPlayInfo();
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Forgets the request that has answered or been given up.
     */
    void cancelTrackInfoLookup() {
        infoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Puts the info fields into the dialog's view once it exists; empty fields hide their heading,
     * line and text together.
     */
    void displayArtwork() {
        if (trackInfoView == null || !trackInfoReady) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
        showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoLocation);
    }

    private void showInfoField(int headingId, int lineId, int textId, String text) {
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
    void scheduleClearPlayInfo() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }
}
