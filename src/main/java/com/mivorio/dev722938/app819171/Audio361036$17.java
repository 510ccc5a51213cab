package com.mivorio.dev722938.app819171;

/**
 * Fills the track info fields from the item and any fetched info, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio361036$17 implements TrackInfoListener {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio361036$17(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio361036.access$5300(this$0);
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
		Audio361036.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio361036.access$5500(this$0);
		this$0.showDialog(2);
	}
}
