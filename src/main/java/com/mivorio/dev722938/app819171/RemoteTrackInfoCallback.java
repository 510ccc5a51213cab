package com.mivorio.dev722938.app819171;

/**
 * Metadata listener for one audio item; success is passed to the enclosing activity with that
 * item.
 */
final class RemoteTrackInfoCallback implements AssetLoadCallback {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	RemoteTrackInfoCallback(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	// A failed status page is reported as an error (type -1) first, then the item is shown
	// without stream figures.
	@Override
	public final void onLoadComplete(final AudioItem loadedItem, final LoadResult audioInfo, final Exception err) {
		if (err != null) {
			onError(val$item.uri, -1);
		}
		this$0.showTrackInfo(this.val$item, audioInfo);
	}

	public final void onError(final String html, final int streamType) {
		// Only stream types -3 and -1 keep the returned HTML; other errors are dropped.
		if (streamType == -3 || streamType == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
