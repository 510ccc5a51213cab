package com.mivorio.dev722938.app819171;

/**
 * Fills the track info fields from the lookup result, using empty strings when the lookup returned
 * nothing.
 */
final class Audio361021$17 implements TrackInfoCallback {
    final Audio361021 activity;
    final AudioItem item;
    
    Audio361021$17(Audio361021 audio361021, AudioItem audioitem)
    {
        super();
        activity = audio361021;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        activity.removeDialog(3);
        Audio361021.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared because it is not set from a file's track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio361021.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio361021.access$5500(activity);
        activity.showDialog(2);
    }
}
