package com.mivorio.dev722938.app819171;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361027 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them.
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * updateTrackInfo writes the fields to the views only while this is set.
     */
    boolean trackInfoReady;

    @Override
    String getScreenName() {
        return "Audio361027";
    }

    @Override
    int getTitleId() {
        return R.string.Audio361027_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio361027_track_files, R.array.Audio361027_track_titles,
                R.array.Audio361027_track_descriptions, R.array.Audio361027_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio361027_PlaylistManager.class;
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio361027_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio361027_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio361027_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361027_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new ItemLoadListener(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new ItemNoInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.heading_file);
    }

    /**
     * Fills in a stream's figures, or with no result (the request failed) the track's title and
     * location alone. A song title follows the track's.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        // The song title is joined here, so updateTrackInfo shows infoTitle as it is.
        infoTitle = withSongTitle(item.title, songTitle);
        // A stream has no artist, album or year, so these are blanked and an earlier track's
        // values do not remain.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = figures;
        // The uri fills the last field, which setTrackInfoHeadings labels as the file.
        infoLocation = item.uri;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoReady = shown;
    }

    @Override
    void updateTrackInfo() {
        if (trackInfoReady) {
            showInfoFields(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
        }
    }
}
