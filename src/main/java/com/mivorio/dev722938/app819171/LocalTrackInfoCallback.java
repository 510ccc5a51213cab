package com.mivorio.dev722938.app819171;

/**
 * Fills the track info fields from the item and any fetched info, then swaps dialog 3 for dialog
 * 2.
 */
final class LocalTrackInfoCallback implements AssetLoadCallback {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	LocalTrackInfoCallback(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	@Override
	public final void onLoadComplete(final AudioItem trackInfo, final LoadResult info, final Exception err) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackTitle = this.val$item.title;
		// With no fetched info, artist, album and year become empty strings, never null.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The shoutcast field is cleared so nothing from an earlier stream is shown for this item.
		this$0.trackShoutcast = "";
		this$0.trackDescription = this.val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
