/*
 * Holds static preference reads only; the private constructor keeps the class from being
 * instantiated.
 */
package com.syribex.ben.atik;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the only player type, so there is no setting to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }

}
