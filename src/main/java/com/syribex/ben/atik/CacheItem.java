/*
 * Plain mutable record kept per URI by an AudioCacheMap, with defaults that mean not cached, no
 * path and status NONE.
 */
package com.syribex.ben.atik;

/**
 * One entry of an {@link AudioCacheMap}: the local file of a source URI, whether it has been
 * downloaded, its status and the playback progress.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached;
	public Status status = Status.NONE;
	/**
	 * Starts as "" rather than null, so a new entry can be written with writeUTF and its name
	 * read.
	 */
	String path = "";
	int progress;

	/**
	 * Returns a new entry that is not cached, has no path and the status NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
