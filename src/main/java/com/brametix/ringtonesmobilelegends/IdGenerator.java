/*
 * Gives out ids from one shared atomic counter, so they stay distinct across threads.
 */
package com.brametix.ringtonesmobilelegends;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ for the life of the process (PendingIntent request codes). */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The counter starts at 0, so the first id is 1.
        return lastId.incrementAndGet();
    }
}
