package com.mivorio.dev722938.app819171;

final class Audio361038$18
  implements Runnable
{
  final Audio361038 owner;
  final AudioItem item;

  Audio361038$18(Audio361038 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio361038.dismissTrackInfoLoading(this.owner);
    Audio361038.hideTrackInfoPanel(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio361038.refreshTrackInfoTitles(this.owner);
    this.owner.trackInfoShowing = true;
    this.owner.showDialog(2);
  }
}
