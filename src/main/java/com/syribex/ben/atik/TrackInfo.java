/*
 * The fields are public and mutable and stay null until set; the year is kept as text.
 */
package com.syribex.ben.atik;

/**
 * A track's artist, album and year tags.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
