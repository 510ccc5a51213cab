package com.mivorio.dev722938.app819171;

/**
 * Fallback when no track info is fetched: shows dialog 2 with only the item's title and
 * description.
 */
final class InfoErrorRunnable implements Runnable {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	InfoErrorRunnable(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = val$item.title;
		// Empty strings, not null, for fields the dialog may display.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
