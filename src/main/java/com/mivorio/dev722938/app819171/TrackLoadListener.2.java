package com.mivorio.dev722938.app819171;

final class TrackLoadListener implements AssetLoadTask.LoadListener {
	final Audio361034 audio;
	final AudioItem item;

	TrackLoadListener(Audio361034 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two error codes keep the returned HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
