package com.mivorio.dev722938.app819171;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Audio361021$18 implements Runnable {
    final Audio361021 activity;
    final AudioItem item;
    
    Audio361021$18(Audio361021 audio361021, AudioItem audioitem)
    {
        super();
        activity = audio361021;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        // This runs the same steps as Audio361021$17 with empty tag fields, except that
        // access$5500 runs before the fields are set.
        activity.removeDialog(3);
        Audio361021.access$5300(activity);
        Audio361021.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio361021.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
