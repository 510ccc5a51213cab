package com.mivorio.dev722938.app819171;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio361034 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio361034 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before showing track details in dialog 2.
		audio.removeDialog(3);
		audio.setIdleDimmerTimeout();
		audio.trackInfoTitle = item.title;
		// Null track info still shows the dialog, with empty artist, album and year.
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
		audio.updateTrackInfoDetails();
		audio.showingTrackInfo = true;
		// The idle dimmer is re-armed then removed, so it stays off while the details dialog is
		// shown.
		audio.removeIdleDimmerTimeout();
		audio.showDialog(2);
	}
}
