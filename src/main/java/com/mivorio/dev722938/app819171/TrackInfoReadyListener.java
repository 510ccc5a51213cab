/*
 * Receives the result of an asset load for one item and copies it into the owner's track info
 * fields, then cancels the request and shows dialog 2. Title and file name always come from the
 * item itself, while artist, album and genre come from the loaded info.
 */
package com.mivorio.dev722938.app819171;

final class TrackInfoReadyListener
    implements AssetLoadCallback
{

    final Audio361040 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio361040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioItem trackInfo, LoadResult result, Exception err)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // Only a null trackInfo selects the empty fallback; result and err are not read.
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoDetails = "";
        owner.infoFileName = item.uri;
        owner.updateTrackInfo();
        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
