package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures that size grid columns.
 */
public class DisplayUtils {

    /**
     * Columns are fitted to the width only while the screen is wider than the target width, that
     * is, in landscape.
     */
    public static boolean useDynamicColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getTargetWidth(context);
    } // end useDynamicColumns method

    /**
     * The width in pixels that the minimum number of columns fills: the screen's shorter side, its
     * width in portrait.
     */
    public static int getTargetWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    } // end getTargetWidth method
} // end class DisplayUtils
