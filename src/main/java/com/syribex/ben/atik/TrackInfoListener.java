/*
 * Has a single method, so a lambda can implement it.
 */
package com.syribex.ben.atik;

/**
 * Receives a track's tags once they are loaded; info is null when there are none.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
