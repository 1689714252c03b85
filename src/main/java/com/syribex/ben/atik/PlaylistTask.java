/*
 * Declares a cache whose every getter and setter addresses one entry by the source URI string it
 * was fetched from, so the same URI must be passed to read back what was set. One setStatus
 * overload also takes an int position beside the status. setListener registers the CacheListener
 * the store reports to, and createPath turns a prefix into a path for a new file.
 */
package com.syribex.ben.atik;

import com.syribex.ben.atik.CacheItem.Status;

/**
 * A store of cached audio files, one entry per source URI.
 * Implemented by {@link AudioCacheMap} and by {@link AudioCacheService}, which delegates to it.
 */
public interface PlaylistTask {

	CacheItem getItem(String fromURI);

	String getDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromURI, int progress);

	void setStatus(String fromURI, int position, Status status);

	void setStatus(String fromURI, Status status);

	void setPath(String fromURI, String path);

	void setDownloaded(String fromURI, boolean downloaded);

	boolean contains(String fromURI);

	boolean isCached(String fromURI);

	Status getStatus(String fromURI);

	String getPath(String fromURI);

	String getFileName(String fromURI);

	String createPath(String pathPrefix);
}
