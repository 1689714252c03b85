package com.syribex.ben.atik;

/**
 * Stand-in for the interstitial ad controller, told when an interstitial has finished. Ads are
 * not part of this build.
 */
public final class InterstitialController {

    private InterstitialController() {
    }

    public static void onInterstitialFinished() {
    }
}
