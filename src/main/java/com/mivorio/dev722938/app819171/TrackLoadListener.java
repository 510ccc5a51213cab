package com.mivorio.dev722938.app819171;

/**
 * Passes the result of loading one track's asset to its owner.
 */
final class TrackLoadListener implements AssetLoadTask.LoadListener {
	TrackLoadListener(Audio361020 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.owner.onTrackLoaded(item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 update the owner's status message; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.owner.statusMessage = message;
	}

	final Audio361020 owner;
	final AudioItem item;
}
