/*
 * Shows the track-info dialog with only the item's own title and description: it dismisses dialog
 * 3, clears the pending task and item, blanks the artist, album, year and Shoutcast fields, resets
 * scrolling, then shows dialog 2.
 */
package com.mivorio.dev722938.app819171;

final class Audio361038EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio361038 owner;
  final AudioItem item;

  Audio361038EmptyTrackInfoRunnable(Audio361038 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoShowing = true;
    this.owner.showDialog(2);
  }
}
