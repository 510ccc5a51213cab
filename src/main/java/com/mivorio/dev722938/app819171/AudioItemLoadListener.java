/*
 * Reports the outcome of loading one audio item's asset back to its Audio361041 owner. The owner
 * always gets showTrackInfo with the result, and a failure first records the item's uri as
 * failedFilename.
 */
package com.mivorio.dev722938.app819171;

final class AudioItemLoadListener implements AssetLoadCallback {
    final Audio361041 owner;

    final AudioItem item;

    AudioItemLoadListener(Audio361041 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    // A failed request is reported as error -1 first; the owner then gets no info.
    @Override
    public final void onLoadComplete(AudioItem loadedItem, LoadResult info, Exception err) {
        if (err != null) {
            onError(item.uri, -1);
        }
        onLoaded(info);
    }

    public final void onLoaded(LoadResult info) {
        owner.showTrackInfo(item, info);
    }

    public final void onError(String filename, int errorCode) {
        // Only codes -3 and -1 record the filename, and a later failure overwrites an earlier one.
        if (errorCode == -3 || errorCode == -1) {
            owner.failedFilename = filename;
        }
    }
}
