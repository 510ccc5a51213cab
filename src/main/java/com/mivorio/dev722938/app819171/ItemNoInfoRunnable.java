/*
 * Shows the track-info dialog with only the item's title and location, for the case where no
 * details are available.
 */
package com.mivorio.dev722938.app819171;

final class ItemNoInfoRunnable implements Runnable {
    final Audio361027 owner;
    final AudioItem item;

    ItemNoInfoRunnable(Audio361027 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // Runs before the fields are filled, unlike ItemInfoCallback, which fills them first.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
