package com.syribex.ben.atik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad integration. Ads are not part of this build: the content ad layout stays
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
