package com.mivorio.dev722938.app819171;

final class Audio361038$16
  implements AssetLoadTask.LoadListener
{
  final Audio361038 owner;
  final AudioItem item;

  Audio361038$16(Audio361038 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Stores the content only for error codes -3 and -1, and ignores every other code.
   */
  @Override
  public final void onError(String content, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = content;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audio361038.showTrackInfo(this.owner, this.item, result);
  }
}
