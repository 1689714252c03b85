/*
 * The signature matches AsyncTask.cancel, so StreamInfoTask implements it without extra code.
 */
package com.syribex.ben.atik;

/**
 * A background load of a track's metadata that the activity holds so the user can abandon it.
 */
public interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}
