package com.mivorio.dev722938.app819171;

/**
 * Receives what a track-info task found: the track's tags as an item, the stream's status, or the
 * error that stopped it.
 */
public interface AssetLoadCallback {
    /**
     * info is null whenever err is set. loadedItem can be null on success as well as on failure.
     */
    void onLoadComplete(AudioItem loadedItem, LoadResult info, Exception err);
}
