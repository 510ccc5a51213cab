/*
 * Load callback that fills the track info of an Audio361034 from the loaded AudioItem and shows
 * dialog 2; the title and description always come from the item it was created with.
 */
package com.mivorio.dev722938.app819171;

final class TrackInfoLoadCallback implements AssetLoadCallback {
	final Audio361034 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio361034 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoadComplete(AudioItem trackInfo, LoadResult result, Exception err) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, whatever result or error came with
		// it.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
