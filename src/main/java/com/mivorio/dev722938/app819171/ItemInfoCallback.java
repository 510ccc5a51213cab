/*
 * Handles the result of a track-info load by filling the owner's info fields and switching from
 * dialog 3 to dialog 2. Artist, album and year come from trackInfo, or are empty when it is null;
 * title and location always come from the item given at construction, and result and err are not
 * used.
 */
package com.mivorio.dev722938.app819171;

final class ItemInfoCallback implements AssetLoadCallback {
    final Audio361027 owner;
    final AudioItem item;

    ItemInfoCallback(Audio361027 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioItem trackInfo, LoadResult result, Exception err) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.updateTrackInfo();
        // Set before prepareTrackInfoDialog and showDialog, which run after all fields are filled.
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
