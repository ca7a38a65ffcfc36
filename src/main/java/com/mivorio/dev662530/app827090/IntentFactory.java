package com.mivorio.dev662530.app827090;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The URIs the custom page hands to outside apps.
 */
public class IntentFactory {

    /** The URI to hand out for a link; the link itself. */
    public static Uri convert(Uri uri, int kind) {
        return uri;
    }

    /** The URI an outside app should get: the data of an intent: URI, else the URI itself. */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
