/*
 * Tracks cached audio per source URI. Callers register entries through setStatus or setPath, then
 * update progress and the downloaded flag; lookups of unknown URIs get a blank item instead of
 * null. createPath picks a free local file name for a new download. The map is saved and restored
 * in a fixed binary layout by write and read, and travels between components as a Parcelable with
 * the same fields.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.syribex.ben.atik.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an entry per source URI with the path of its local file, its status, whether
 * it has been downloaded and its progress. Files live in the app's external files folder, or in
 * its cache folder when there is no external storage.
 * {@link AudioCacheSaver} and {@link AudioCacheLoader} keep it in a private file.
 */
public class AudioCacheMap implements PlaylistTask, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and writeToParcel list entries in the order they were
	 * added, and reading rebuilds the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private String directory;
	/**
	 * A single listener; setting a new one replaces the old, and null stops the notifications.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * The entry of the URI, made when missing.
	 */
	private CacheItem entry(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		// The blank item is not stored, so changes made to it are lost; only setStatus and setPath
		// create entries.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Resolved on first use, because the map is made before its service has a context.
	 */
	@Override
	public String getDirectory()
	{
		if (directory == null) {
			Context context = AndromoApplication.getAppContext();
			File dir = context.getExternalFilesDir(null);
			if (dir == null)
				dir = context.getCacheDir();
			// Cached after the first call, so later changes to storage availability do not move
			// the folder.
			directory = dir.getAbsolutePath();
		}
		return directory;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromURI, int progress)
	{
		// Like setDownloaded, this ignores URIs that have no entry yet.
		CacheItem item = items.get(fromURI);
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void setStatus(String fromURI, int position, Status status)
	{
		// Progress is set first, so for a new URI it is dropped and the entry made by setStatus
		// keeps progress 0.
		setProgress(fromURI, position);
		setStatus(fromURI, status);
	}

	/**
	 * Makes the entry when missing; the listener hears of the status only when it changes.
	 */
	@Override
	public void setStatus(String fromURI, Status status)
	{
		CacheItem item = entry(fromURI);
		// Setting the same status again fires no callback, so listeners see each change once.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(fromURI, status);
		}
	}

	@Override
	public void setPath(String fromURI, String path)
	{
		entry(fromURI).path = path;
	}

	@Override
	public void setDownloaded(String fromURI, boolean downloaded)
	{
		CacheItem item = items.get(fromURI);
		if (item != null)
			item.cached = downloaded;
	}

	@Override
	public boolean contains(String fromURI)
	{
		return items.containsKey(fromURI);
	}

	@Override
	public boolean isCached(String fromURI)
	{
		return getItem(fromURI).cached;
	}

	@Override
	public Status getStatus(String fromURI)
	{
		return getItem(fromURI).status;
	}

	@Override
	public String getPath(String fromURI)
	{
		return getItem(fromURI).path;
	}

	@Override
	public String getFileName(String fromURI)
	{
		// An unknown URI has the path "", so its file name is "" too.
		return new File(getPath(fromURI)).getName();
	}

	/**
	 * A path in the directory named after the last segment of the URI, with a number added
	 * before the extension while a file or another entry already has that path.
	 */
	@Override
	public String createPath(String pathPrefix)
	{
		String name = Uri.parse(pathPrefix).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The prefix is also the URI whose own entry is skipped by isPathTaken, so that URI may
		// get back the path it already holds when the file is absent.
		for (int i = 1; file.exists() || isPathTaken(pathPrefix, file.getPath()); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getPath();
	}

	private boolean isPathTaken(String fromURI, String path)
	{
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (!e.getKey().equals(fromURI) && path.equals(e.getValue().path))
				return true;
		return false;
	}

	/**
	 * Layout: entry count, then for each entry the URI, path, status name, cached flag and
	 * progress; read must take the fields in the same order.
	 */
	final void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.status = Status.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them.
	 */
	protected AudioCacheMap(Parcel in)
	{
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = entry(in.readString());
			item.path = in.readString();
			item.status = Status.valueOf(in.readString());
			// The flag travels as an int, 1 for true and 0 for false.
			item.cached = in.readInt() != 0;
			item.progress = in.readInt();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
