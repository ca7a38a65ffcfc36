package com.mivorio.dev662530.app827090;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Opens links in outside apps and the app's own sections. This build is for Google Play.
 */
public class IntentHelper {

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /** The Amazon query of a Play query "details?id=<package>", empty for any other query. */
    public static String toAmazonQuery(String query) {
        return query.startsWith("details?id=") ? "android?p=" + query.substring("details?id=".length()) : "";
    }

    /** The link of an alternative store; there is none, so null. */
    public static String getAlternativeStoreLink(Context context, String query) {
        return null;
    }

    /** Opens uri in the app that takes it, or fallbackUrl when none does. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            openUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            openUrl(context, fallbackUrl);
        }
    }

    /** Opens url in an outside app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The intent that hands uri to an outside app: a message for sms and smsto, else a view. */
    public static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the section an app URI (mivorio://<section>[/page]) names: an activity is started,
     * with the path as its NAVIGATION_PAGE; another class has its runIntent run. False when the
     * URI names no section or it cannot be opened.
     */
    public static boolean launchUri(Activity activity, Uri uri) {
        String section = uri.getHost();
        if (!Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(section)) {
            return false;
        }
        try {
            Class<?> sectionClass = Class.forName(activity.getPackageName() + "." + section);
            if (Activity.class.isAssignableFrom(sectionClass)) {
                Intent intent = new Intent(activity, sectionClass);
                if (uri.getPath() != null && uri.getPath().length() > 0) {
                    intent.putExtra("com.mivorio.dev662530.app827090.NAVIGATION_PAGE", uri.getPath());
                }
                activity.startActivity(intent);
            } else {
                sectionClass.getMethod("runIntent", Context.class).invoke(sectionClass.newInstance(), activity);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
