package com.mivorio.dev722938.app819171;

import android.content.Intent;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361024 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them.
    String lastErrorHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    @Override
    String getScreenName() {
        return "Audio361024";
    }

    @Override
    int getTitleId() {
        return R.string.Audio361024_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio361024_track_files, R.array.Audio361024_track_titles,
                R.array.Audio361024_track_descriptions, R.array.Audio361024_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio361024_PlaylistManager.class;
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio361024_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio361024_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio361024_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361024_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new Audio361024$16(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new Audio361024$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audio361024$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audio361024$19(this);
    }

    /**
     * Fills in a stream's figures, or with no result (the request failed) the track's title and
     * description alone. A song title follows the track's.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        trackInfoTitle = withSongTitle(item.title, songTitle);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = figures;
        trackInfoDescription = item.description;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        showingTrackInfo = shown;
    }

    @Override
    void updateTrackInfo() {
        if (showingTrackInfo) {
            showInfoFields(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                    trackInfoDescription);
        }
    }
}
