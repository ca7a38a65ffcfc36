/*
 * Counts up from 1000 atomically, so the first code is 1001 and no two calls share one.
 */
package com.mivorio.dev662530.app827090;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
