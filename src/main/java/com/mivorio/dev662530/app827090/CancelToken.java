package com.mivorio.dev662530.app827090;

/**
 * A Cancellable flag that one thread sets and another reads.
 */
public class CancelToken implements Cancellable {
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
