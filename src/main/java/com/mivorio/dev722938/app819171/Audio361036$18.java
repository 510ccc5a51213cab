package com.mivorio.dev722938.app819171;

/**
 * Fallback when no track info is fetched: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio361036$18 implements Runnable {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio361036$18(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio361036.access$5300(this$0);
		Audio361036.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		// Empty strings, not null, for fields the dialog may display.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio361036.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
