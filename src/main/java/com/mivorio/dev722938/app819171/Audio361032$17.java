package com.mivorio.dev722938.app819171;

final class Audio361032$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.removeDialog(3);
        Audio361032.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with the title and description and empty
        // artist, album and year.
        if(ti != null)
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No shoutcast data comes from this path, so the field is cleared to keep stale text from
        // an earlier track out of the dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio361032.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio361032.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio361032 owner;
    final AudioItem item;

    Audio361032$17(Audio361032 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
