package com.mivorio.dev722938.app819171;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361040 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them.
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDetails;
    String infoFileName;
    /**
     * updateTrackInfo writes the fields to the views only while this is set.
     */
    boolean trackInfoShown;

    @Override
    String getScreenName() {
        return "Audio361040";
    }

    @Override
    int getTitleId() {
        return R.string.Audio361040_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio361040_track_files, R.array.Audio361040_track_titles,
                R.array.Audio361040_track_descriptions, R.array.Audio361040_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio361040_PlaylistManager.class;
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio361040_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio361040_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio361040_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361040_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new AudioInfoListener(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoReadyListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new NoTrackInfoRunnable(this);
    }

    @Override
    void setTrackInfoHeadings(View trackInfoView) {
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.heading_genre);
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.heading_file);
    }

    /**
     * Fills in a stream's figures, or with no info (the request failed) the track's title and file
     * alone. A song title follows the track's.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        // The song title is joined here, so updateTrackInfo shows infoTitle as it is.
        infoTitle = withSongTitle(item.title, songTitle);
        // A stream has no artist, album or genre, so these are blanked and an earlier track's
        // values do not remain.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDetails = figures;
        // The uri fills the last field, which is labelled as the file.
        infoFileName = item.uri;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoShown = shown;
    }

    @Override
    void updateTrackInfo() {
        if (trackInfoShown) {
            showInfoFields(infoTitle, infoArtist, infoAlbum, infoGenre, infoDetails, infoFileName);
        }
    }
}
