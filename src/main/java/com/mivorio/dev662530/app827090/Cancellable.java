package com.mivorio.dev662530.app827090;

/**
 * A long task that can be asked to stop; the task checks isCancelled() as it goes.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
