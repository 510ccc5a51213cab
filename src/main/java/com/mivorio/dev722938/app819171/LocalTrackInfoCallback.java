/*
 * Load callback that closes dialog 3, clears the owner's info task and pending item, and fills its
 * track fields before showing dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev722938.app819171;

final class LocalTrackInfoCallback implements AssetLoadCallback {
	final Audio361036 owner;
	final AudioItem item;

	LocalTrackInfoCallback(final Audio361036 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadComplete(final AudioItem trackInfo, final LoadResult info, final Exception err) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		// Only trackInfo is checked; when it is null, artist, album and year are blank, and info
		// and err are never read.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
