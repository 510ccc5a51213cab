package com.mivorio.dev722938.app819171;

/**
 * A CacheCancelHandle that is a flag set once.
 */
public class CacheCancelFlag implements CacheCancelHandle {
    /**
     * Volatile so a cancel from another thread is seen by the worker polling it. It is never
     * cleared.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
