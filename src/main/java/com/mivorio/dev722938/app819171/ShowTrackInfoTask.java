/*
 * Shows the track info dialog for one item without reading its tags. It closes dialog 3, cancels
 * the owner's pending info request, fills the name and path from the item, blanks the other fields
 * and opens dialog 2.
 */
package com.mivorio.dev722938.app819171;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Audio361020 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoRequest();
		this.owner.prepareTrackInfoDialog();
		this.owner.infoName = this.item.title;
		this.owner.infoTitle = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.uri;
		this.owner.updateTrackInfo();
		this.owner.infoDialogRequested = true;
		this.owner.showDialog(2);
	}

	final Audio361020 owner;
	final AudioItem item;
}
