/*
 * Forwards a load result to the owner's showTrackInfo for the item given at construction, and
 * keeps the error message when an exception comes with it.
 */
package com.mivorio.dev722938.app819171;

final class ItemLoadListener implements AssetLoadCallback {
    final Audio361027 owner;
    final AudioItem item;

    ItemLoadListener(Audio361027 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // A failed request is reported as error -1 first; the owner then gets no result.
    @Override
    public final void onLoadComplete(AudioItem loadedItem, LoadResult result, Exception err) {
        // After an error, onLoaded still runs, so showTrackInfo receives whatever result came with
        // the error.
        if (err != null) {
            onError(String.valueOf(err.getMessage()), -1);
        }
        onLoaded(result);
    }

    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorMessage = message;
        }
    }
}
