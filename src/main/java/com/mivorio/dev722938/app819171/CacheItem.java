package com.mivorio.dev722938.app819171;

/**
 * One record of the audio cache, keyed by track uri in AudioCacheMap: whether the track is kept
 * on disk, the name of its file in the cache folder, its state and the last play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean keep;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The last play position of the track.
     */
    public int position;

    /**
     * A blank record for a key the cache does not hold.
     */
    public static CacheItem empty() {
        // A new instance each time, so changing it affects no other record.
        return new CacheItem();
    }
}
