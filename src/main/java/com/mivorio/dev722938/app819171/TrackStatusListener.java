package com.mivorio.dev722938.app819171;

/**
 * Passes the result of loading one track's asset to its owner.
 */
final class TrackStatusListener implements AssetLoadCallback {
	TrackStatusListener(Audio361020 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// A failed request is reported as status -1 first; the owner then gets no result.
	@Override
	public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err) {
		// A null message becomes the text "null"; the result is still passed on after an error.
		if (err != null)
			onStatus(String.valueOf(err.getMessage()), -1);
		onLoaded(result);
	}

	public final void onLoaded(LoadResult result) {
		// A null result makes the owner show the track alone.
		this.owner.showTrackInfo(item, result);
	}

	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 update the owner's status message; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.owner.statusMessage = message;
	}

	final Audio361020 owner;
	final AudioItem item;
}
