package com.mivorio.dev722938.app819171;

/**
 * Fills the owner's track info fields from the tags read from the track, or blanks the title,
 * artist and album if there are none, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogCallback implements AssetLoadCallback {
	TrackInfoDialogCallback(Audio361020 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadComplete(AudioItem trackInfo, LoadResult result, Exception err) {
		// Dialog 3 is removed and the request cancelled before dialog 2 is shown, so only one of
		// them is visible and no second callback arrives.
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoRequest();
		this.owner.infoName = this.item.title;
		if (trackInfo != null) {
			this.owner.infoTitle = trackInfo.title;
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
		} else {
			this.owner.infoTitle = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.uri;
		this.owner.updateTrackInfo();
		this.owner.infoDialogRequested = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

	final Audio361020 owner;
	final AudioItem item;
}
