/*
 * Keeps one process-wide counter. The first call gives 1, calls from any thread get distinct
 * values, and after Integer.MAX_VALUE it wraps to negative values.
 */
package com.lorrerel.joker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
