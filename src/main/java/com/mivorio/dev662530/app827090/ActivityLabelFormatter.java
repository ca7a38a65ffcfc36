/*
 * Looks up section titles in the activity_000_titles string array and reports a fixed colour
 * scheme; both are static lookups that keep no state.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;

/**
 * Labels of the app's sections (activity_000_classes), as the menus show them.
 */
public class ActivityLabelFormatter {

    /** The title of the section at index in activity_000_classes. */
    public static String format(Context context, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException, since no bounds check
        // is made.
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }

    /** The app has one colour scheme, number 0. */
    public static int getColorScheme(Context context) {
        return 0;
    }
}
