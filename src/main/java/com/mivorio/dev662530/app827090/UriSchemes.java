/*
 * Classifies link URIs by scheme, as either the app's own sections or pages the WebView loads, and
 * prepares them for display.
 */
package com.mivorio.dev662530.app827090;

import android.net.Uri;

/**
 * The kinds of URI the pages link to.
 */
public class UriSchemes {
    /** The scheme of app URIs, which name a section: mivorio://<section>. */
    public static final String APP_SCHEME = "mivorio";

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** URIs the WebView loads itself: web pages, the app's asset pages and blank. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** The URI with a lower-case scheme. */
    public static Uri normalize(Uri uri) {
        // normalizeScheme lower-cases only the scheme; the host and path stay as given.
        return uri.normalizeScheme();
    }

    /** The URI as a user reads it, decoded. */
    public static String getDisplayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Long text cut to 50 characters. */
    public static String shorten(String text) {
        // A 60-character text becomes its first 47 characters plus "...", exactly 50; a text of 50
        // or fewer characters stays as it is.
        return text.length() > 50 ? text.substring(0, 47) + "..." : text;
    }
}
