package com.mivorio.dev722938.app819171;

import android.content.Intent;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361041 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them. The stream's figures go in
    // trackGenre, which the helpers clear for other tracks.
    String failedFilename;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackDescription;
    /**
     * updateTrackInfo writes the fields to the views only while this is set.
     */
    boolean trackInfoLoaded;

    @Override
    String getScreenName() {
        return "Audio361041";
    }

    @Override
    int getTitleId() {
        return R.string.Audio361041_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio361041_track_files, R.array.Audio361041_track_titles,
                R.array.Audio361041_track_descriptions, R.array.Audio361041_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio361041_PlaylistManager.class;
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio361041_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio361041_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio361041_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361041_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new ShowTrackDetailsTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new TrackInfoFailureTask(this);
    }

    /**
     * Fills in a stream's figures, or with no info (the request failed) the track's title and
     * description alone. A song title follows the track's.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        // The song title is joined here, so updateTrackInfo shows trackTitle as it is.
        trackTitle = withSongTitle(item.title, songTitle);
        // A stream has no artist, album or year, so these are blanked and an earlier track's
        // values do not remain.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackGenre = figures;
        // The description fills the last field, and this screen relabels no heading.
        trackDescription = item.description;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoLoaded = shown;
    }

    @Override
    void updateTrackInfo() {
        if (trackInfoLoaded) {
            showInfoFields(trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackDescription);
        }
    }
}
