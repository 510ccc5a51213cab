/*
 * Sets the owner's track fields from the item alone: title and description come from the item, and
 * artist, album, year and genre are blanked. It first removes dialog 3 and cancels any pending
 * info request, then marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev722938.app819171;

/**
 * Fills in the track's own details and shows the track dialog.
 */
final class ShowTrackDetailsTask implements Runnable {

    /** The owner. */
    final Audio361041 owner;

    final AudioItem item;

    ShowTrackDetailsTask(Audio361041 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackGenre = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
