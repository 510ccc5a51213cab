/*
 * Fills the owner's track-info fields after a lookup, dismisses dialog 3, clears the pending task
 * and item, and shows dialog 2. Only trackInfo is consulted; the info and err arguments are
 * ignored.
 */
package com.mivorio.dev722938.app819171;

final class Audio361038TrackInfoListener
  implements AssetLoadCallback
{
  final Audio361038 owner;
  final AudioItem item;

  Audio361038TrackInfoListener(Audio361038 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoadComplete(AudioItem trackInfo, LoadResult info, Exception err)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A failed lookup still opens the dialog, with empty artist, album and year next to the item's
    // own title and description.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoShowing = true;
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
