package com.mivorio.dev722938.app819171;

final class Audio361032$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows the same dialog as the track info callback, but with only the item's own title and
        // description. Every tag field is blanked.
        owner.removeDialog(3);
        Audio361032.access$5300(owner);
        Audio361032.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio361032.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio361032 owner;
    final AudioItem item;

    Audio361032$18(Audio361032 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
