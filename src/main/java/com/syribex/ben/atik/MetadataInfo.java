/*
 * An immutable snapshot of the values a stream server's status page reports, plus one shared
 * sentinel for "nothing known". The class does not override equals. Only the instance returned by
 * empty() counts as empty, and a new all-zero instance does not.
 */
package com.syribex.ben.atik;

/**
 * What is known about a track while it plays: the status a stream server reports on its status
 * page. {@link #empty()} is the one instance that stands for
 * "nothing known", and the activity compares against it by identity.
 */
public class MetadataInfo {

    /**
     * Built once, so every call to empty() returns the same object and identity checks hold.
     */
    private static final MetadataInfo EMPTY = new MetadataInfo(0, 0, 0, 0, 0, 0, "");

    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    public MetadataInfo(int serverStatus, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate, String streamTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so callers of getStreamTitle need no null check.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static MetadataInfo empty() {
        return EMPTY;
    }

    // never null
    public String getStreamTitle() {
        return streamTitle;
    }
}
