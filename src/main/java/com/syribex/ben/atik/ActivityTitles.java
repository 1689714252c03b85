/*
 * Maps an activity index to a localized title, which is read through the given context's
 * resources.
 */
package com.syribex.ben.atik;

import android.content.Context;

/**
 * The titles of the app's activities by their index in activity_000_classes.
 */
public final class ActivityTitles {

    /**
     * Holds only a static lookup, so no instance is made.
     */
    private ActivityTitles() {
    }

    // an index with no activity (-1 included) gives the app's name
    public static String getTitle(Context context, int index) {
        switch (index) {
            case 0:
                return context.getString(R.string.Audio169242_activity_title);
            default:
                return context.getString(R.string.app_name);
        }
    }
}
