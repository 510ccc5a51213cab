/*
 * Passes the result of a track info request to its owner screen: a failure first stores the
 * message as the owner's last error, then the info, whatever it is, goes to showTrackInfo for this
 * listener's item.
 */
package com.mivorio.dev722938.app819171;

final class AudioInfoListener
    implements AssetLoadCallback
{
	final Audio361040 owner;
    final AudioItem item;

    AudioInfoListener(Audio361040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // A failed request is reported as error -1 first; the owner then gets no info.
    @Override
    public final void onLoadComplete(AudioItem loadedItem, LoadResult info, Exception err)
    {
        if(err != null)
            onError(String.valueOf(err.getMessage()), -1);
        onInfoLoaded(info);
    }

    public final void onInfoLoaded(LoadResult info)
    {
        owner.showTrackInfo(item, info);
    }

    public final void onError(String message, int errorCode)
    {
        if(errorCode == -1 || errorCode == -3)
            owner.lastErrorMessage = message;
    }
}
