package com.syribex.ben.atik;

/**
 * Stand-in for the social SDKs' manager (Instagram, Facebook, Twitter, Google+), which the
 * application creates at start. It connects to nothing.
 */
public final class SocialManager {

    private SocialManager() {
    }

    public static final class Holder {
        public static final SocialManager INSTANCE = new SocialManager();
    }
}
