/*
 * Ties the shared track-list screen to its own screen name, title, arrays and
 * Audio361024_PlaylistManager, and holds the fields that the track-info dialog shows. Four nested
 * helpers fill those fields. StreamInfoListener passes a stream's result to showTrackInfo, or null
 * after an error. TrackInfoListener copies the tags read from a track, NoTrackInfoTask blanks
 * them, and TrackInfoErrorToast only reports failure. Each helper that opens the info dialog first
 * removes the progress dialog and cancels the pending request, then resets every field so that
 * nothing from an earlier track is left.
 */
package com.mivorio.dev722938.app819171;

import android.content.Intent;
import android.widget.Toast;

/**
 * Lists the playlist that its manager expands from the track arrays and keeps in a file, and
 * shows a track's info from the row's context menu.
 */
public class Audio361024 extends TrackListActivity {
    // Written by the track-info helpers; the info dialog shows them.
    String lastErrorHtml;
    /**
     * These are filled per track; trackInfoShoutcast carries a stream's figures and is cleared by
     * the helpers that show tags.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is set through setTrackInfoShown and by the helpers that open the dialog;
     * updateTrackInfo writes the fields to the view only while it is true.
     */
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
        // The playlist is read from and stored with the manager class, not with this activity.
        return Audio361024_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio361024_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AssetLoadCallback createStreamListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    AssetLoadCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new NoTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * Fills in a stream's figures, or with no result (the request failed) the track's title and
     * description alone. A song title follows the track's.
     */
    @Override
    void setStreamInfo(AudioItem item, String songTitle, String figures) {
        // Artist, album and year are blanked because these fields are reused for each track.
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

    /**
     * Receives the outcome of the stream request for the one item it holds and reports it to the
     * activity.
     */
    static final class StreamInfoListener implements AssetLoadCallback {
        final Audio361024 activity;
        final AudioItem item;

        StreamInfoListener(final Audio361024 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        // A failed request is reported as failure -1 first; the item is then shown without a result.
        @Override
        public final void onLoadComplete(final AudioItem loadedItem, final LoadResult result, final Exception err) {
            // AssetLoadTask passes a null result whenever err is set, so after the failure is
            // recorded the item is shown with no result.
            if (err != null) {
                onFailure(item.uri, -1);
            }
            onResult(result);
        }

        public final void onResult(final LoadResult result) {
            activity.showTrackInfo(item, result);
        }

        public final void onFailure(final String message, final int failureReason) {
            // Only -3 and -1 are kept; this listener passes only -1, with the item's uri as the
            // message.
            if (failureReason == -3 || failureReason == -1) {
                activity.lastErrorHtml = message;
            }
        }
    }

    static final class TrackInfoListener implements AssetLoadCallback {
        final Audio361024 activity;
        final AudioItem item;

        TrackInfoListener(final Audio361024 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoadComplete(final AudioItem trackInfo, final LoadResult result, final Exception err) {
            // The progress dialog is removed before the fields are reset and the info dialog is shown.
            activity.removeDialog(DIALOG_TRACK_PROGRESS);
            activity.cancelTrackInfoRequest();
            activity.trackInfoTitle = item.title;
            // With no tags read, the tag fields are blanked instead of keeping another track's
            // values.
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
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // This runs while showingTrackInfo still holds its earlier value, so the view is
            // refreshed here only if the info was already showing; the flag is set just after.
            activity.updateTrackInfo();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoTask implements Runnable {
        final Audio361024 activity;
        final AudioItem item;

        NoTrackInfoTask(final Audio361024 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_PROGRESS);
            activity.cancelTrackInfoRequest();
            // Here the dialog is prepared before the fields are set, whereas TrackInfoListener
            // prepares it after.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {
        final Audio361024 activity;

        TrackInfoErrorToast(final Audio361024 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the request is not cancelled and the info
            // fields are left as they were.
            activity.removeDialog(DIALOG_TRACK_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
