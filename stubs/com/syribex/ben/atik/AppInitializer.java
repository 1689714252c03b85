package com.syribex.ben.atik;

/**
 * Stand-in for the start-up of the social and analytics SDKs, which are not part of this build.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize() {
    }
}
