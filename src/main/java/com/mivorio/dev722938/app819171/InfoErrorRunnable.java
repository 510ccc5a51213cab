/*
 * Runnable that closes the owner's dialog 3, clears its info task and pending item, and then shows
 * dialog 2. The track fields are filled from the item's title and description alone, and the other
 * fields are left blank.
 */
package com.mivorio.dev722938.app819171;

final class InfoErrorRunnable implements Runnable {
	final Audio361036 owner;
	final AudioItem item;

	InfoErrorRunnable(final Audio361036 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
