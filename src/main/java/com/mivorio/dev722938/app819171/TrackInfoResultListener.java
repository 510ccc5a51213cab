/*
 * Applies a finished track info request to the owner. Artist, album and year come from the
 * returned item, or are blanked when none came back. Title and description always come from the
 * item given at construction, and genre is always blanked. It then refreshes the owner's track
 * info, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev722938.app819171;

final class TrackInfoResultListener implements AssetLoadCallback {

    /** The owner. */
    final Audio361041 owner;

    final AudioItem item;

    TrackInfoResultListener(Audio361041 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioItem info, LoadResult result, Exception err) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackGenre = "";
        owner.trackDescription = item.description;

        owner.updateTrackInfo();
        // The flag is set before prepareTrackInfoDialog, unlike ShowTrackDetailsTask, which prepares
        // the dialog first.
        owner.trackInfoLoaded = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
