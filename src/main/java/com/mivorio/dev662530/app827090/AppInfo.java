/*
 * Resolves the app's name: getDefaultId gives the string resource id, and getName turns any string
 * id into text through the given context.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {

    /** The string id of the app's name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
