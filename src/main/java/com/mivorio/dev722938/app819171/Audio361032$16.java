package com.mivorio.dev722938.app819171;

final class Audio361032$16
    implements ContentLoader.LoadListener
{

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audio361032.access$3300(owner, item, result);
    }

    @Override
    public final void onPageResult(String html, int page)
    {
        // Only pages reported as -3 or -1 are kept in lastBadHtml. Other page values are ignored.
        if(page == -3 || page == -1)
            owner.lastBadHtml = html;
    }

    final Audio361032 owner;
    final AudioItem item;

    Audio361032$16(Audio361032 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
