package com.mivorio.dev662530.app827090;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: no banner is shown, and an
 * interstitial goes straight on as when no ad is shown.
 */
public class AdManager {

    /** Would show a banner in adLayout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Runs next, as when no interstitial ad is shown. */
    public static void showInterstitial(Activity activity, Runnable next) {
        next.run();
    }

    /** Would let the next interstitial show; there is none. */
    public static void resetInterstitial() {
    }
}
