package com.mivorio.dev722938.app819171;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361020 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them.
    String statusMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    /**
     * updateTrackInfo writes the fields to the views only while this is set.
     */
    boolean infoDialogRequested;

    @Override
    String getScreenName() {
        return "Audio361020";
    }

    @Override
    int getTitleId() {
        return R.string.Audio361020_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio361020_track_files, R.array.Audio361020_track_titles,
                R.array.Audio361020_track_descriptions, R.array.Audio361020_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio361020_PlaylistManager.class;
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio361020_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio361020_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio361020_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361020_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new TrackStatusListener(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.heading_file);
    }

    /**
     * Fills in a stream's figures, or with no result (the request failed) the track's name and
     * path alone.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        // The song title is kept apart here and joined to the name only when the fields are shown.
        infoName = item.title;
        infoTitle = songTitle;
        // A stream carries no artist or album, so these are blanked and an earlier track's values
        // do not remain.
        infoArtist = "";
        infoAlbum = "";
        infoComment = figures;
        // The uri fills the last field, which setTrackInfoHeadings labels as the file.
        infoPath = item.uri;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        infoDialogRequested = shown;
    }

    /**
     * A title read from the track follows the track's name.
     */
    @Override
    void updateTrackInfo() {
        if (infoDialogRequested) {
            // This screen keeps no year, so that slot gets null.
            showInfoFields(withSongTitle(infoName, infoTitle), infoArtist, infoAlbum, null, infoComment, infoPath);
        }
    }
}
