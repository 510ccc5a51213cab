package com.mivorio.dev722938.app819171;

/**
 * Load listener for an AudioItem asset that forwards results to the activity.
 */
final class Audio361021$16 implements AssetLoadTask.LoadListener {
    final Audio361021 activity;
    final AudioItem item;
    
    Audio361021$16(Audio361021 audio361021, AudioItem audioitem)
    {
        super();
        activity = audio361021;
        item = audioitem;
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the HTML; other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastErrorHtml = s;
    }
    
    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio361021.access$3300(activity, item, loadresult);
    }
}
