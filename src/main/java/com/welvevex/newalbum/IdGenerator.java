/*
 * Process-wide counter starting at 1. getAndIncrement gives each caller, on any thread, a value no
 * other caller got.
 */
package com.welvevex.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
