/*
 * Constants that tell an interstitial helper when to run its pending action, relative to the ad's
 * show, failure or dismissal.
 */
package com.syribex.ben.atik;

/**
 * When an interstitial helper runs its pending action.
 */
public final class ActionTiming {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** Only when the ad fails. */
    public static final int ON_FAILED = 2;
    /** When the ad fails or is dismissed. */
    public static final int ON_FAILED_OR_DISMISSED = 3;

    /**
     * Holds only constants, so no instance is ever made.
     */
    private ActionTiming() {
    }
}
