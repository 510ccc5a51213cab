package com.mivorio.dev722938.app819171;

/**
 * Metadata listener for one audio item; success is passed to the enclosing activity with that
 * item.
 */
final class RemoteTrackInfoCallback implements AssetLoadCallback {
	final Audio361036 owner;
	final AudioItem item;

	RemoteTrackInfoCallback(final Audio361036 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// A failed status page is reported as an error (code -1) first, then the item is shown
	// without stream figures.
	@Override
	public final void onLoadComplete(final AudioItem loadedItem, final LoadResult audioInfo, final Exception err) {
		if (err != null) {
			onError(item.uri, -1);
		}
		// The item shown is the one given to the constructor, and loadedItem is not read.
		owner.showTrackInfo(item, audioInfo);
	}

	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 keep the url; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			// Only the latest such url is kept.
			owner.lastBadHtml = url;
		}
	}
}
