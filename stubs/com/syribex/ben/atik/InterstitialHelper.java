package com.syribex.ben.atik;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial helpers. Ads are not part of this build: no ad is
 * ever ready, so every show fails and the base class runs the pending action as its timing says.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    private final int timing;

    /** timing is one of the {@link ActionTiming} constants. */
    public InterstitialHelper(int timing) {
        this.timing = timing;
    }

    @Override
    protected int getState() {
        return timing;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
