/*
 * Callback contract through which a cache map reports changes of each URI's status.
 */
package com.syribex.ben.atik;

import com.syribex.ben.atik.CacheItem.Status;

/**
 * Told about every status change of a {@link PlaylistTask} entry.
 */
public interface CacheListener {

	void onStatusChanged(String fromURI, Status status);
}
