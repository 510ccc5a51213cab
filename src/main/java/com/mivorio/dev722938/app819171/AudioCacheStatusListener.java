package com.mivorio.dev722938.app819171;

/**
 * Told of each state change of a record in an AudioCacheMap.
 */
public interface AudioCacheStatusListener {
    /**
     * key is the track uri the record is stored under; state is the new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
