package com.mivorio.dev722938.app819171;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, unique within the process, so PendingIntents do not replace each other.
 */
public final class IdGenerator {
    /**
     * The first code handed out is 1001. Atomic increments keep codes distinct even when several
     * threads ask at once.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
