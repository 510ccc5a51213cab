package com.mivorio.dev722938.app819171;

/**
 * Receives metadata load results for one track on behalf of its owner screen.
 */
final class TrackLoadListener
    implements RemoteMetadataTask.AudioLoadListener
{
	final Audio361040 owner;
    final AudioItem item;

    TrackLoadListener(Audio361040 audio361040, AudioItem audioitem)
    {
        owner = audio361040;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(AudioInfo audioinfo)
    {
        Audio361040.access$3300(owner, item, audioinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 are stored as the last message; other codes are ignored.
        if(i == -1 || i == -3)
            owner.lastErrorMessage = s;
    }
}
