/*
 * Repeats a step on a handler: the task runs the step and then posts itself again after interval
 * milliseconds for as long as running stays true, so running must be set before the first post or
 * the step runs only once.
 */
package com.mivorio.dev662530.app827090;

import android.os.Handler;

/**
 * Runs a step (e.g. showing or hiding a text) every interval while running. The owner posts task
 * and sets running; it removes task and clears running to stop.
 */
public class StatusBlinker {
    public final Handler handler = new Handler();
    public boolean running;
    public long interval = 500;

    /**
     * Runs the step, then posts itself again while running.
     */
    public final Runnable task;

    public StatusBlinker(final Runnable a_step) {
        task = new Runnable() {
            @Override
            public void run() {
                a_step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
