package com.mivorio.dev722938.app819171;

/**
 * Receives metadata load results for one track on behalf of its owner screen.
 */
final class AudioInfoListener
    implements AssetLoadCallback
{
	final Audio361040 owner;
    final AudioItem item;

    AudioInfoListener(Audio361040 audio361040, AudioItem audioitem)
    {
        owner = audio361040;
        item = audioitem;
    }

    // A failed request is reported as error -1 first; the owner then gets no info.
    @Override
    public final void onLoadComplete(AudioItem loadedItem, LoadResult audioinfo, Exception err)
    {
        if(err != null)
            onError(String.valueOf(err.getMessage()), -1);
        onInfoLoaded(audioinfo);
    }

    public final void onInfoLoaded(LoadResult audioinfo)
    {
        owner.showTrackInfo(item, audioinfo);
    }

    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 are stored as the last message; other codes are ignored.
        if(i == -1 || i == -3)
            owner.lastErrorMessage = s;
    }
}
