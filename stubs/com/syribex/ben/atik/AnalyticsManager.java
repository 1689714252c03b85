package com.syribex.ben.atik;

import android.util.Log;

/**
 * Stand-in for the analytics SDKs' manager (Google Analytics, Firebase). It only logs the type of
 * each screen that starts.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public void logScreen(String activityType) {
        Log.d("AnalyticsManager", "screen: " + activityType);
    }

    public static final class Holder {
        public static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}
