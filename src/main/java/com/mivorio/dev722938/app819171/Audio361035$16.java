package com.mivorio.dev722938.app819171;

final class Audio361035$16 implements RemoteMetadataTask.AudioLoadListener
{
    final Audio361035 this$0;
    final AudioItem this$1$item;
    
    Audio361035$16(final Audio361035 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.this$1$item = val$item;
    }
    
    @Override
    public final void onLoaded(final AudioInfo audioInfo) {
        this.this$0.showTrackInfo(this.this$1$item, audioInfo);
    }
    
    @Override
    public final void onError(final String lastHtml, final int n) {
        // Only codes -3 and -1 keep the returned HTML; other error codes are dropped without
        // effect.
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = lastHtml;
        }
    }
}
