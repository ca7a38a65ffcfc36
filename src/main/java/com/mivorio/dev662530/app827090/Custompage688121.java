/*
 * Shows a web page in a WebView inside a toolbar activity and routes its links, downloads and
 * location prompts to the rest of the app. onCreate sets up the WebView and then loads a bundled
 * asset page named by an intent extra, the saved state, or a default URL string resource, in that
 * order of preference. PageWebViewClient passes every navigation through handleUrl, which sends
 * app, phone, SMS, mail, map, market and video links to outside activities and keeps lastUrl for
 * replaying about:blank loads. PageChromeClient grants storage quota and handles geolocation
 * prompts through a runtime permission request with code 1, which onRequestPermissionsResult
 * answers. The lifecycle methods pause and resume the WebView through reflection and switch cookie
 * syncing on and off, and the refresh menu item is expanded while a page loads and collapsed when
 * it finishes.
 */
package com.mivorio.dev662530.app827090;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage688121 extends MivorioActivity {
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage688121_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    /**
     * -1 means not yet computed; onCreate fills it from ActivityLabelFormatter only while it still
     * holds -1.
     */
    int colorScheme = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    
    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the checker reports support for the
        // "material" theme.
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Most recent URL that handleUrl dealt with, or tried to. It starts empty and lets an
         * about:blank load be replayed in the branch where scheme handling is off.
         */
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, so lastUrl changes even when the start fails.
         * Any exception shows the fallback toast, unless the id is 0, and returns false. The
         * callers in handleUrl ignore the result and consume the navigation anyway.
         */
        private boolean startIntentWithFallback(String intentAction, Uri uri, int fallbackStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent with the scheme. Any failure gives
         * the generic no-app toast.
         */
        private boolean openIntentOrToast(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false when the WebView should load it.
         * The checks run in a fixed order: app URIs, tel, sms or smsto only when scheme handling
         * is off, mailto, geo, market, vnd.youtube, and then the general branch. Moving a check
         * changes which handler a link reaches.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String requestedUrl = url.toString();
            
            // App URIs are launched through IntentHelper.launchUri. A failed launch only shows a
            // toast naming the link, and the navigation is still consumed.
            if (UriSchemes.isAppUri(url)) {
                boolean intentOpened = IntentHelper.launchUri(Custompage688121.this, url);
                if (!intentOpened) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriSchemes.getDisplayText(url)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }
            
            if ("tel".equals(scheme)) {
                // The number is normalized before conversion. ACTION_DIAL opens the dialer with
                // the number filled in and does not place a call.
                startIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.convert(UriSchemes.normalize(url), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            
            // While schemeHandlingEnabled is true, sms and smsto links skip this check and go to
            // the general branch below.
            if (!schemeHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentOrToast(IntentFactory.convert(url, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convert(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            
            if ("geo".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convert(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convert(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convert(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // General branch: web URIs go back to the WebView, and anything else is resolved by
            // IntentFactory.resolve and opened outside the app with IntentHelper.openUrl.
            if (schemeHandlingEnabled) {
                String desiredUrl = null;
                Uri actualUri = null;
                try {
                    if (UriSchemes.isWebUri(url))
                    {
                        // allow webview to handle these
                        lastUrl = requestedUrl;
                        return false;
                    }

                    // keep track of the resolved Uri for the error message
                    actualUri = IntentFactory.resolve(url);
                    desiredUrl = actualUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), desiredUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        // ActivityNotFoundException is caught here, so that case still records the
                        // resolved URL and consumes the navigation. Other exceptions reach the
                        // outer catch.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = desiredUrl;
                    return true;
                }
                catch (Exception consumed) {
                    // The toast text depends on how far the code got. A web URI shows its
                    // shortened display text. A resolved URI shows its own text and becomes
                    // lastUrl. Anything else shows the original URL. Every case returns true.
                    if (UriSchemes.isWebUri(url)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriSchemes.shorten(UriSchemes.getDisplayText(url))),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (actualUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriSchemes.getDisplayText(actualUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = desiredUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriSchemes.getDisplayText(url)),
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = requestedUrl;
                    return true;
                }
            }
            else {
                // In this branch the bundled webkit asset base is left for the WebView to load
                // itself.
                if ("file:///android_asset/webkit/".equals(requestedUrl)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(requestedUrl)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = lastUri == null ? null : lastUri.getScheme();
                    boolean shouldHandle = (
                            "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                    if (shouldHandle) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                    else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL is remembered and loaded by the WebView as usual.
                lastUrl = requestedUrl;
                return false;
            }
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView does not navigate.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
        
        @TargetApi(24)
        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback takes the Uri from the request directly and routes it the
            // same way as the string version.
            return handleUrl(view, request.getUrl());
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading lets onCreateOptionsMenu expand the refresh item if the menu is built
            // after loading has started.
            pageLoading = true;
            updateRefreshIcon();
        }
        
        @Override
        public final void onPageFinished(WebView view, String url)  {
            // Collapses the refresh item's action view; this undoes updateRefreshIcon.
            pageLoading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            
            // flush cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
        
        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is answered with twice the estimated size; for example, an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false, and in that case every prompt is denied in the else
            // branch.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow access without
                // asking. The false argument keeps the grant from being retained.
                boolean granted = (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage688121.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage688121.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // The callback and origin are kept in fields so the dialog handlers and
                // onRequestPermissionsResult can answer later. A newer prompt overwrites them.
                geoCallback = callback;
                geoOrigin = origin;
                // The rationale dialog appears if the system says either permission needs an
                // explanation.
                boolean shouldShowExplanation =
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage688121.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage688121.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (shouldShowExplanation) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult, or the pending callback would never
                                // be answered.
                                ActivityCompat.requestPermissions(Custompage688121.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // deny
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            }
                        }
                    };

                    // Dismissing the rationale dialog counts as a denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // deny
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Custompage688121.this).setMessage(message).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage688121.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate restores this state only when no navigation page extra is present.
        super.onSaveInstanceState(outState);
        // the saved state is restored in onCreate
        webView.saveState(outState);
    }

    private int pendingValue = -1;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved once per instance, on the first onCreate.
        if (colorScheme == -1)
            colorScheme = ActivityLabelFormatter.getColorScheme(this);

        this.setToolbarTitle(R.string.Custompage688121_activity_title);

        // The sync manager is created here, before onPause, onResume and onPageFinished call
        // getInstance.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The WebView's geolocation setting is switched on only when the flag is set; otherwise
        // the chrome client denies every prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go in the app's private data directory, with the path built from the
        // package name.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed-content compatibility mode and third-party cookies are
        // enabled.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // With zoom on, pinch zoom works with hidden on-screen controls, and the wide viewport
        // with overview mode fits the page to the screen width.
        if (zoomEnabled)
        {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        else
        {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
        }
        
        // Downloads are offered to an app that handles the MIME type. If none is found, the URL is
        // opened through IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @SuppressLint("InlinedApi")
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent simpleIntent = new Intent(Intent.ACTION_VIEW);
                simpleIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(simpleIntent);
                } catch (ActivityNotFoundException e) {
                    // fall back to opening the URL externally
                    Context context = webView.getContext();
                    IntentHelper.openUrl(context, url);
                }
            }
        });

        //// Handle WebView navigation links here!        
        String activityParameters = "";
        Intent appActivityIntent = getIntent();
        if (appActivityIntent != null) {
            activityParameters = appActivityIntent.getStringExtra("com.mivorio.dev662530.app827090.NAVIGATION_PAGE");
        }
        if ((activityParameters != null) && !activityParameters.equals("")) {
            String filePath = "file:///android_asset/Custompage688121" + activityParameters;
            webView.loadUrl(filePath);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            // default navigation page
            webView.loadUrl(getString(R.string.Custompage688121_webview_content));
        }

        // Loads a banner ad into contentAdLayout; onDelayedAdLoad repeats this later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    WebView webView;
    MenuItem refreshMenuItem;
    private boolean schemeHandlingEnabled = true;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private static String [] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    /**
     * Calls a no-argument WebView method by name through reflection. A missing method or a failed
     * call is ignored silently, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // call via reflection, ignoring any failure
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView, then stops cookie syncing; onResume reverses both steps.
        invokeWebViewMethod("onPause");

        // stop cookie synchronization
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // enable cookie synchronization
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView's history and falls through to the
        // activity only when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            updateRefreshIcon();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        // Reloads the current page; the item is consumed even when webView is null.
        case R.id.refresh:
            //refresh button clicked
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; every other
        // result goes to super.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only when the results are non-empty and every entry is
        // PERMISSION_GRANTED. An empty array counts as a denial, and fine granted with coarse
        // denied gives false.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so the same callback is not answered again by a later result.
        geoCallback = null;
        geoOrigin = null;
    }
}
