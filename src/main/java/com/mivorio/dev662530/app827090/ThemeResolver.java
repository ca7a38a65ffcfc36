/*
 * Resolves a theme attribute to a style resource and maps the two AppCompat toolbar overlays to a
 * plain text colour; any other style gives 0, which callers must treat as no colour.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Looks up the toolbar theme and the colour of its text, which the screens use as their accent.
 */
public class ThemeResolver {

    /** The theme the attribute names in the context's theme, 0 when it names none. */
    public static int getTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; resourceId is read
        // only when the attribute exists in the theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style resource of theme, 0 when theme is not a style. */
    public static int getThemeResId(Context context, int theme) {
        return "style".equals(context.getResources().getResourceTypeName(theme)) ? theme : 0;
    }

    /** The text colour of a toolbar theme: white on the dark one, black on the light one, else 0. */
    public static int getColor(int themeResId) {
        // Compared by exact id, so a style derived from either overlay still gives 0.
        if (themeResId == android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar)
            return Color.WHITE;
        if (themeResId == android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Light)
            return Color.BLACK;
        return 0;
    }
}
