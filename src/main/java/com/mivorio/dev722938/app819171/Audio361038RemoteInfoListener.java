package com.mivorio.dev722938.app819171;

final class Audio361038RemoteInfoListener
  implements AssetLoadCallback
{
  final Audio361038 owner;
  final AudioItem item;

  Audio361038RemoteInfoListener(Audio361038 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Stores the content only for error codes -3 and -1, and ignores every other code.
   */
  public final void onError(String content, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = content;
  }

  /**
   * A failed status page is reported as an error (code -1) first, then the item is shown without
   * station figures.
   */
  @Override
  public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err)
  {
    // The item's uri is what gets stored as the content, through code -1.
    if (err != null)
      onError(this.item.uri, -1);
    this.owner.showTrackInfo(this.item, result);
  }
}
