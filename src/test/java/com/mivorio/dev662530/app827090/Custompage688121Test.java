/*
 * Checks the Custompage688121 screen, which holds one WebView. The tests cover which asset page it
 * loads, how refresh, back and saved state act on that WebView, how its WebViewClient routes each
 * link scheme, what its options menu holds, and where Up leads. Under Robolectric, ShadowWebView
 * records loads, reloads and goBack calls instead of rendering, and the activity's shadow holds
 * the intents it started. No test depends on another's state.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage688121Test {
    /**
     * Page names are appended to this folder: index.html when no NAVIGATION_PAGE extra is given,
     * and an extra of "/other.html" maps to PAGE + "other.html" with no doubled slash.
     */
    static final String PAGE = "file:///android_asset/Custompage688121/";

    static ShadowWebView web(Custompage688121 a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1));
    }

    @Test
    public void loadsPageRefreshesWalksHistoryAndRestores() {
        ActivityController<Custompage688121> c = Robolectric.buildActivity(Custompage688121.class).setup();
        Custompage688121 a = c.get();
        ShadowWebView web = web(a);
        assertEquals(PAGE + "index.html", web.getLastLoadedUrl());
        assertEquals("About", a.getSupportActionBar().getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());

        // Two history entries give the WebView somewhere to go back to, so BACK is consumed
        // (onKeyDown returns true) and calls goBack once instead of closing the screen.
        web.pushEntryToHistory(PAGE + "index.html");
        web.pushEntryToHistory(PAGE + "other.html");
        Bundle state = new Bundle();
        // The state is saved while other.html is the current entry, and restoring it in a new
        // activity brings that URL back.
        c.saveInstanceState(state);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        Custompage688121 restored = Robolectric.buildActivity(Custompage688121.class).setup(state).get();
        assertEquals(PAGE + "other.html", ((WebView) restored.findViewById(R.id.webView1)).getUrl());

        Intent page = new Intent().putExtra("com.mivorio.dev662530.app827090.NAVIGATION_PAGE", "/other.html");
        Custompage688121 other = Robolectric.buildActivity(Custompage688121.class, page).setup().get();
        assertEquals(PAGE + "other.html", web(other).getLastLoadedUrl());
    }

    @Test
    public void routesLinks() {
        Custompage688121 a = Robolectric.buildActivity(Custompage688121.class).setup().get();
        WebView view = a.findViewById(R.id.webView1);
        WebViewClient client = web(a).getWebViewClient();

        // A tel link returns true and opens the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:podcast@example.com"));
        assertEquals("mailto:podcast@example.com", shadowOf(a).getNextStartedActivity().getDataString());

        // A web link returns false, so the WebView loads it itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Custompage688121/other.html"));
        Intent section = shadowOf(a).getNextStartedActivity();
        assertEquals(Custompage688121.class.getName(), section.getComponent().getClassName());
        assertEquals("/other.html", section.getStringExtra("com.mivorio.dev662530.app827090.NAVIGATION_PAGE"));

        // A download is handed to another activity with the download's MIME type.
        web(a).getDownloadListener().onDownloadStart("https://example.com/e.mp3", "", "", "audio/mpeg", 1);
        assertEquals("audio/mpeg", shadowOf(a).getNextStartedActivity().getType());

        // no app takes these
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=Mivorio"));
        assertEquals("No app found to show this place", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "spotify:show:1"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectionsMenuReachesTheOtherSections() {
        Custompage688121 a = Robolectric.buildActivity(Custompage688121.class).setup().get();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The section entry sits at index 1 and the rate entry at index 2.
        assertEquals(3, menu.size());
        assertEquals("Podcast", menu.getItem(1).getTitle());
        assertEquals("Rate the app", menu.getItem(2).getTitle());

        assertTrue(a.onOptionsItemSelected(menu.getItem(2)));
        // Rate the app opens the market details page for this package.
        assertEquals("market://details?id=com.mivorio.dev662530.app827090",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.onOptionsItemSelected(menu.getItem(1)));
        assertEquals(Podcast33104.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upLeadsToTheFirstSectionOrBackToTheList() {
        AndroidHost host = new AndroidHost();
        Custompage688121 a = Robolectric.buildActivity(Custompage688121.class).setup().get();
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up from this page starts Podcast33104 with CLEAR_TOP and finishes this activity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getPackageName() + ".Podcast33104", up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        // The episode screen, by contrast, only finishes on Up and starts nothing.
        Podcast33104_Episode detail = Robolectric.buildActivity(Podcast33104_Episode.class).setup().get();
        host.run();
        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }
}
