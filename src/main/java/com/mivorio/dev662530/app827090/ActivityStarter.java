/*
 * Holds one activity and one intent so that starting the activity can wait and be handed on as a
 * Runnable; each run starts the same intent again.
 */
package com.mivorio.dev662530.app827090;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial ad.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
