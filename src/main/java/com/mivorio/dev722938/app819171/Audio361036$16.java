package com.mivorio.dev722938.app819171;

/**
 * Metadata listener for one audio item; success is passed to the enclosing activity with that
 * item.
 */
final class Audio361036$16 implements RemoteMetadataTask.AudioLoadListener {
	final /* synthetic */ Audio361036 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio361036$16(final Audio361036 audio361036, final AudioItem item) {
		this$0 = audio361036;
		val$item = item;
	}

	@Override
	public final void onLoaded(final AudioInfo audioInfo) {
		Audio361036.access$3300(this$0, this.val$item, audioInfo);
	}

	@Override
	public final void onError(final String html, final int streamType) {
		// Only stream types -3 and -1 keep the returned HTML; other errors are dropped.
		if (streamType == -3 || streamType == -1) {
			this$0.lastHtml = html;
		}
	}
}
