package com.mivorio.dev722938.app819171;

/**
 * Lets another thread stop a running AudioCacheMap load or save.
 */
public interface CacheCancelHandle {
    /**
     * May be called from any thread while the load or save runs; the worker polls isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
