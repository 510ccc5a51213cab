package com.mivorio.dev722938.app819171;

final class Audio361031$16
implements AudioInfoFetcher.AudioLoadListener {
    final Audio361031 this$0;
    final AudioItem val$item;

    Audio361031$16(Audio361031 audio361031, AudioItem audioItem) {
        this.this$0 = audio361031;
        this.val$item = audioItem;
    }

    @Override
    public final void onAudioLoaded(AudioInfo audioInfo) {
        Audio361031.access$3300(this.this$0, this.val$item, audioInfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
