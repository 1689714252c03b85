/*
 * Holds an ordered list of tracks, the current position and the repeat and shuffle settings. next
 * and previous step through the tracks in list order or in a stored shuffle order. PlaylistBuilder
 * creates a playlist from resource arrays, fetching and expanding M3U playlist links on the
 * calling thread. Storage writes a playlist as JSON with a save time and parses it back, and the
 * Playlist(Storage, Context) constructor then adopts the loaded playlist. shuffleOrder is rebuilt
 * whenever its length no longer matches the tracks.
 */
package com.syribex.ben.atik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its repeat and shuffle modes and the current track. Playlists are built
 * by {@link PlaylistBuilder} and saved and loaded as JSON by {@link Storage}.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	public String id;
	public String name;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistSource source;
	public String path;
	public String creator;
	/** Asset folder that ASSET items' file names are relative to. */
	public String folder;
	public String format;
	public String label;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of track indexes used in SHUFFLE mode; null until first needed, and replaced
	 * when its size differs from the track count.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	public int playMode;
	public int sortOrder;

	/**
	 * -1 means no current track; setCurrentIndex stores -1 for any out-of-range value.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist that storage loaded.
	 */
	public Playlist(Storage storage, Context context) {
		// Adopts the fields of the playlist that storage loaded, so load must have succeeded
		// first; the items and shuffleOrder lists are the same objects as the loaded ones.
		Playlist p = storage.playlist;
		id = p.id;
		name = p.name;
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		source = p.source;
		path = p.path;
		creator = p.creator;
		folder = p.folder;
		format = p.format;
		label = p.label;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		playMode = p.playMode;
		sortOrder = p.sortOrder;
		currentIndex = p.currentIndex;
	}

	/**
	 * True when the track types in the resources hold a playlist link to expand.
	 */
	static boolean isExpandable(Context context) {
		// One entry equal to "playlist_link", in any case, is enough.
		for (String type : context.getResources().getStringArray(R.array.Audio169242_track_types)) {
			if ("playlist_link".equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before two playlists are compared; playlists hold no state that needs checking.
	 */
	static void checkState() {
	}

	/**
	 * One playlist when both have the same id, whatever their tracks.
	 */
	public boolean isSameAs(Playlist other) {
		// Tracks and position are ignored, and two playlists whose ids are both null also count as
		// the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as 5 in a 3-track list, stores -1 instead.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is excluded, so no row matches while nothing is current.
		return index != -1 && index == currentIndex;
	}

	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		// The track's URI serves as its key; null for an invalid index.
		return item != null ? item.uri : null;
	}

	/**
	 * Fills shuffleOrder with a random order of all track indexes.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		// Collections.shuffle uses its own random source, so each call gives a new order.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Track indexes in playing order: shuffleOrder in SHUFFLE mode, else 0..size-1.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order built for another track count, say 3 entries for 4 tracks, is replaced by a
			// fresh shuffle of all tracks.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Steps back in playing order, from the first track to the last.
	 */
	public int previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			currentIndex = -1;
			return -1;
		}
		// With no current track indexOf gives -1, which wraps to the last entry just as position 0
		// does; for order [2,0,1] and current 2 the step lands on track 1.
		int pos = order.indexOf(currentIndex);
		pos = (pos <= 0 ? order.size() - 1 : pos - 1);
		currentIndex = order.get(pos);
		return currentIndex;
	}

	/**
	 * Steps forward in playing order. At a track's end ONE_TRACK repeats it, and past the last
	 * track ALL_TRACKS starts again while OFF returns -1 (playback stops, the current track
	 * stays). A manual step always moves on, from the last track to the first.
	 */
	public int next(AdvanceReason reason) {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			currentIndex = -1;
			return -1;
		}
		// ONE_TRACK replays only on a natural end; a manual next still advances.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// indexOf gives -1 when nothing is current, so pos becomes 0 and the first track in
		// playing order is chosen.
		int pos = order.indexOf(currentIndex) + 1;
		if (pos >= order.size()) {
			// With 3 tracks in order and the last one current, pos is 3: a TRACK_ENDED step under
			// OFF returns -1 and leaves currentIndex at 2, while ALL_TRACKS or a MANUAL step wraps
			// to track 0.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			pos = 0;
		}
		currentIndex = order.get(pos);
		return currentIndex;
	}

	/**
	 * org.json drops a key that is put with null, so null fields are absent from the output;
	 * fromJson reads each of them with has or an opt default.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("name", name);
		o.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
		o.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
		o.put("source", source != null ? source.name() : null);
		o.put("path", path);
		o.put("creator", creator);
		o.put("folder", folder);
		o.put("format", format);
		o.put("label", label);
		o.put("playMode", playMode);
		o.put("sortOrder", sortOrder);
		// The raw index is saved; fromJson checks it against the loaded tracks.
		o.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem a : items) {
			JSONObject t = new JSONObject();
			t.put("uri", a.uri);
			t.put("title", a.title);
			t.put("description", a.description);
			t.put("album", a.album);
			t.put("artist", a.artist);
			t.put("year", a.year);
			t.put("type", a.type != null ? a.type.name() : null);
			tracks.put(t);
		}
		o.put("items", tracks);
		if (shuffleOrder != null) {
			// Absent when the playlist was never shuffled, and fromJson then leaves shuffleOrder
			// null.
			o.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return o;
	}

	private static Playlist fromJson(JSONObject o) throws JSONException {
		Playlist p = new Playlist();
		// The null fallback keeps a missing key as null rather than as an empty string.
		p.id = o.optString("id", null);
		p.name = o.optString("name", null);
		if (o.has("repeatMode")) {
			// An unknown name makes valueOf throw IllegalArgumentException, which Storage.load
			// turns into a failed load.
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		}
		if (o.has("shuffleMode")) {
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
		}
		if (o.has("source")) {
			p.source = PlaylistSource.valueOf(o.getString("source"));
		}
		p.path = o.optString("path", null);
		p.creator = o.optString("creator", null);
		p.folder = o.optString("folder", null);
		p.format = o.optString("format", null);
		p.label = o.optString("label", null);
		p.playMode = o.optInt("playMode");
		p.sortOrder = o.optInt("sortOrder");
		// The items array is required; a file without it fails to load.
		JSONArray tracks = o.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			AudioItem a = new AudioItem(t.optString("uri", null), t.optString("title", null),
					t.optString("description", null),
					t.has("type") ? AudioItem.Type.valueOf(t.getString("type")) : null);
			a.album = t.optString("album", null);
			a.artist = t.optString("artist", null);
			a.year = t.optString("year", null);
			p.items.add(a);
		}
		JSONArray order = o.optJSONArray("shuffleOrder");
		if (order != null) {
			p.shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
		}
		// Set last because setCurrentIndex checks against the track count, so the items must
		// already be in: a saved 5 with 3 tracks becomes -1.
		p.setCurrentIndex(o.optInt("currentIndex", -1));
		return p;
	}

	/**
	 * Writes a playlist and its save time as JSON, and reads them back from the app's files.
	 */
	public static class Storage {

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Polled by the loading thread through isCancelled, hence volatile; another thread may set
		 * CANCELLED to stop a load between buffers.
		 */
		public volatile State state = State.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public Storage() {
		}

		public Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file from the app's files; FileNotFoundException when there is none.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The flag is checked after each read, so a cancel drops the chunk just read and
				// stops before the next one.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled load returns without parsing, leaving state CANCELLED and the previous
			// playlist in place.
			if (isCancelled()) {
				return;
			}
			try {
				// The whole file is buffered, then decoded as UTF-8 to match write.
				JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = o.getLong("timestamp");
				playlist = fromJson(o.getJSONObject("playlist"));
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("bad playlist file " + fileName, e);
			}
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		public void write(DataOutputStream out) throws IOException {
			try {
				// The save time is taken at write time and kept in timestamp, so the caller can
				// read the value that was written.
				timestamp = System.currentTimeMillis();
				JSONObject o = new JSONObject();
				o.put("timestamp", timestamp);
				o.put("playlist", playlist.toJson());
				// out is neither flushed nor closed here; that is left to the caller.
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the resource arrays. A PLAYLIST_LINK entry is fetched and replaced
	 * by the entries of its M3U list; a link that cannot be fetched gives no entries.
	 */
	public static class PlaylistBuilder {

		public enum InputType {
			RESOURCE_ARRAYS
		}

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String storagePath;
		public InputType inputType = InputType.RESOURCE_ARRAYS;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String createdByName;
		public int playMode;
		public int sortOrder;
		public String format;
		public volatile State state = State.PENDING;

		private String id;
		private String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Holds the link fetch in progress and is volatile so cancel() on another thread can
		 * disconnect it and unblock the read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The playlist's id is its storagePath.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * Rebuilds the playlist with this id, whose folder the id names.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			// The id also becomes storagePath, which build() uses as the playlist's folder.
			this.storagePath = id;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The four arrays are read in parallel by index, so each must be at least as long as
			// files; type names are upper-cased before valueOf, so "playlist_link" selects
			// PLAYLIST_LINK.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
			}
			return this;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Stops an expansion in progress; build() then returns null.
		 */
		public void cancel() {
			// The flag is set before the disconnect, so the read that the disconnect interrupts
			// already sees the cancel.
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/**
		 * The playlist, or null when cancelled. Fetches playlist links on this thread.
		 */
		public Playlist build() {
			// A cancel that comes before build() starts makes it return null at once.
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			Playlist p = new Playlist();
			// Without an explicit id, the storage path serves as the id.
			p.id = (id != null ? id : storagePath);
			p.name = name;
			p.folder = storagePath;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.creator = createdByName;
			p.playMode = playMode;
			p.sortOrder = sortOrder;
			p.format = format;
			for (AudioItem a : tracks) {
				if (a.type == AudioItem.Type.PLAYLIST_LINK) {
					p.items.addAll(fetchLinkedTracks(a));
				} else {
					p.items.add(a);
				}
				// Checked after each track, so a cancel during a link fetch discards the partial
				// playlist and build() returns null.
				if (isCancelled()) {
					return null;
				}
			}
			state = State.DONE;
			return p;
		}

		/**
		 * The M3U list's entries: #EXTINF gives the title, and a duration of -1 a live stream.
		 */
		private List<AudioItem> fetchLinkedTracks(AudioItem link) {
			List<AudioItem> result = new ArrayList<>();
			try {
				// Relative entries in the list are resolved against this URL.
				URL base = new URL(link.uri);
				HttpURLConnection c = (HttpURLConnection) base.openConnection();
				// Published before any blocking call, so cancel() can disconnect it.
				connection = c;
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				try {
					// A non-200 answer gives no entries, like a failed fetch.
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return result;
					}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
					String title = null;
					long duration = 0;
					String line;
					while ((line = reader.readLine()) != null && !isCancelled()) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// The text between "#EXTINF:" (8 chars) and the first comma is the
							// duration: "#EXTINF:-1,Radio" gives -1 and the title "Radio".
							String length = (comma < 0 ? line.substring(8) : line.substring(8, comma));
							try {
								duration = Long.parseLong(length.trim());
							} catch (NumberFormatException e) {
								// An unreadable duration counts as 0, so the entry becomes REMOTE.
								duration = 0;
							}
							title = (comma < 0 ? null : line.substring(comma + 1).trim());
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// Any other non-blank line that is not a comment is an entry;
							// "stream.mp3" in a list at /lists/a.m3u resolves to /lists/stream.mp3
							// on the same host.
							String uri = new URL(base, line).toString();
							// Without a title the entry's own line is shown, and every entry takes
							// the link's description.
							result.add(new AudioItem(uri, title != null && title.length() > 0 ? title : line,
									link.description,
									duration < 0 ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE));
							// A title and duration apply only to the next entry.
							title = null;
							duration = 0;
						}
					}
				} finally {
					c.disconnect();
					connection = null;
				}
			} catch (IOException e) {
				// the link could not be fetched: it gives no entries
				result.clear();
			}
			return result;
		}
	}
}
