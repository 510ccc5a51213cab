package com.mivorio.dev722938.app819171;

/**
 * Load listener for one item's info. A result is shown for that item.
 */
final class Audio361024$16 implements AssetLoadCallback {
    final /* synthetic */ Audio361024 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio361024$16 (final Audio361024 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    // A failed request is reported as failure -1 first; the item is then shown without a result.
    @Override
    public final void onLoadComplete (final AudioItem loadedItem, final LoadResult result, final Exception err) {
        if (err != null) {
            onFailure(this.val$item.uri, -1);
        }
        onResult(result);
    }

    public final void onResult (final LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    public final void onFailure (final String message, final int failureReason) {
        // Only these two failure reasons keep the message. Every other failure is ignored.
        if (failureReason == -3 || failureReason == -1) {
            this.this$0.lastErrorHtml = message;
        }
    }
}
