/*
 * Shows dialog 2 for an item with no loaded details: dismisses dialog 3, cancels the pending
 * request, and fills only title and file name from the item.
 */
package com.mivorio.dev722938.app819171;

final class TrackInfoRunnable
    implements Runnable
{

    final Audio361040 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio361040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // Unlike the load listener, the dialog is prepared before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoDetails = "";
        owner.infoFileName = item.uri;
        owner.updateTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
