package com.lantavel.katyperry;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
