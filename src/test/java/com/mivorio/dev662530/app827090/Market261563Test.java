/*
 * Checks that Market261563.runIntent opens the app's listing in a store app when one handles
 * market links, and otherwise falls back to the web listing. It does this by registering fake
 * activities with Robolectric's package manager in two steps.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Market261563Test {

    @Test
    public void opensTheStoreAppOrElseTheWebLink() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // With activity checking on, starting an intent that no activity resolves fails, so
        // runIntent must pick a handler that is registered.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("web", "web.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(browser, web);

        // Only the browser's http filter exists at this point, so the web link is expected.
        new Market261563().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev662530.app827090",
                shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName store = new ComponentName("store", "store.Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(store, market);

        // The browser stays registered, yet the store link is chosen once a market handler exists.
        new Market261563().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev662530.app827090",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
