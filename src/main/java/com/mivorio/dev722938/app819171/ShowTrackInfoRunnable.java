/*
 * Runnable that fills the track info fields of an Audio361034 from an AudioItem alone, blanks
 * artist, album, year and shoutcast, and shows dialog 2.
 */
package com.mivorio.dev722938.app819171;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio361034 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio361034 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views are refreshed only after every field is set, so none shows a value from a previous
		// track.
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
