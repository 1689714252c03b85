/*
 * A parcelable track description shared between playlists, the cache and the player. Besides the
 * fields, it offers URI comparison that ignores case, trailing slashes and dot segments, and small
 * checks that tell whether a track can be cached or shared.
 */
package com.syribex.ben.atik;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist. An ASSET item's uri is a file name inside the playlist's folder; the
 * other types hold a URL.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET,
		REMOTE,
		LIVE_STREAM,
		PLAYLIST_LINK;

		/**
		 * Only LIVE_STREAM counts as a live stream.
		 */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		String t = in.readString();
		// A null type is written as null and read back as null, so it survives the parcel.
		type = (t != null ? Type.valueOf(t) : null);
	}

	/**
	 * An item that names no track: its uri is null.
	 */
	static AudioItem empty() {
		return new AudioItem(null, "", "", Type.REMOTE);
	}

	/**
	 * The uri trimmed, normalized and without a trailing slash, so two spellings of one address
	 * compare equal ignoring case.
	 */
	static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String s = uri.trim();
		try {
			s = new URI(s).normalize().toString();
		} catch (URISyntaxException e) {
			// keep the trimmed text
		}
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null uri never matches, so two empty items are not the same track.
		if (a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	boolean isCacheable() {
		// Only REMOTE items are cacheable; assets, live streams and playlist links are not.
		return type == Type.REMOTE;
	}

	boolean hasShareableUri() {
		if (isAsset() || uri == null) {
			return false;
		}
		// Locale.US keeps lowercasing of the scheme from changing under locales with special case
		// rules.
		String u = uri.trim().toLowerCase(java.util.Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
