/*
 * Every lookup resolves one attribute through obtainStyledAttributes against the context's current
 * theme, reads index 0, and recycles the TypedArray in a finally block so it goes back even when
 * reading throws. The colour getters all route through getColor and differ only in the attribute
 * and the fallback they pass.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr (a colour state list gives its default colour), 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource id the theme gives attr, 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // A one-element attribute array puts the value at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * A context themed with themeId on top of the context's theme.
     */
    public static Context resolveTheme(Context context, int themeId) {
        // Builds a new wrapper on every call; nothing is cached.
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColor(Context context) {
        // Falls back to 0, which as an ARGB colour is fully transparent black.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list resolves to its default colour, and an unset attribute returns
            // fallback.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
