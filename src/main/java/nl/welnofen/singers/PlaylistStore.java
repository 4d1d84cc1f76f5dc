/*
 * Writes a Playlist and its save time to an app-private file as one JSON object, and reads it back
 * into a new Playlist. load and save both start through begin, which moves PENDING to RUNNING
 * unless a cancel came first, and both end in FINISHED or FAILED. getPlaylist hands out the
 * playlist only in the FINISHED state. The state field is the only value shared across threads. A
 * load checks it again after reading the file, so a cancel during the read drops the data.
 */
package nl.welnofen.singers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
 * A playlist manager may set state to CANCELLED from another thread; a load then stops before
 * it reads the playlist.
 */
public final class PlaylistStore {
	/**
	 * Public and volatile so that another thread can write CANCELLED directly and the working
	 * thread sees it at its next check.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/** When the loaded playlist was saved, in milliseconds since the epoch. */
	public long timestamp;
	/**
	 * Set by the constructor for a save, or replaced by a successful load.
	 */
	private Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file; a missing file throws FileNotFoundException, an unreadable one
	 * IOException.
	 */
	public void load(Context context, String filename) throws IOException {
		// A store cancelled before the load begins returns without opening the file and stays
		// CANCELLED.
		if (!begin()) {
			return;
		}
		try {
			String text;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole file is gathered in 8 KB chunks before decoding, so a multi-byte UTF-8
				// character split across two chunks still decodes correctly.
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
			// A cancel that arrives during the read skips parsing; state stays CANCELLED and
			// getPlaylist returns null.
			if (state == TaskState.CANCELLED) {
				return;
			}
			JSONObject json = new JSONObject(text);
			playlist = fromJson(json);
			// Read after the playlist, so a file without a timestamp fails as unreadable even when
			// its items parse.
			timestamp = json.getLong("timestamp");
			state = TaskState.FINISHED;
		} catch (JSONException | IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException("Unreadable playlist " + filename, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/**
	 * The playlist that load read, or null when none was read.
	 */
	public Playlist getPlaylist(Context context) {
		// Returns null while a job runs, after a cancel and after a failure.
		return state == TaskState.FINISHED ? playlist : null;
	}

	public void save(Context context, String filename) throws IOException {
		if (!begin()) {
			return;
		}
		try {
			// The save time is taken here, just before the write, and becomes the timestamp a
			// later load reports.
			byte[] data = toJson(playlist, System.currentTimeMillis()).toString()
					.getBytes(StandardCharsets.UTF_8);
			// MODE_PRIVATE replaces any earlier file of the same name.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Playlist " + filename + " not saved", e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	/**
	 * Moves from PENDING to RUNNING, unless the job was cancelled before it began.
	 */
	private synchronized boolean begin() {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = TaskState.RUNNING;
		return true;
	}

	private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
		// Enums are stored by name. JSONObject.put with a null value leaves the key out, which is
		// why fromJson reads the string fields back with optString and a null default.
		JSONObject json = new JSONObject()
				.put("timestamp", savedAt)
				.put("id", playlist.id)
				.put("name", playlist.name)
				.put("description", playlist.description)
				.put("category", playlist.category)
				.put("author", playlist.author)
				.put("coverArt", playlist.coverArt)
				.put("date", playlist.date)
				.put("owner", playlist.owner)
				.put("source", playlist.source.name())
				.put("currentIndex", playlist.currentIndex)
				.put("playlistMode", playlist.playlistMode.name())
				.put("repeatMode", playlist.repeatMode.name())
				.put("playerState", playlist.playerState.name());
		// Each item keeps its uri, title, description and MusicSource name, the four values
		// fromJson needs to rebuild it.
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			items.put(new JSONObject()
					.put("uri", item.getUri())
					.put("title", item.getTitle())
					.put("description", item.getDescription())
					.put("type", item.getSource().name()));
		}
		json.put("items", items);
		// The play order is stored as indexes into items: [2, 0, 1] for a shuffled three-track
		// list.
		JSONArray order = new JSONArray();
		for (int index : playlist.order) {
			order.put(index);
		}
		return json.put("order", order);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// The uri and type are required; a missing title or description reads back as the
			// empty string.
			items.add(new AudioItem(item.getString("uri"), item.optString("title"),
					item.optString("description"), MusicSource.valueOf(item.getString("type"))));
		}
		Playlist playlist = new Playlist(json.getString("id"), items);
		playlist.name = json.optString("name", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.author = json.optString("author", null);
		playlist.coverArt = json.optString("coverArt", null);
		playlist.date = json.optString("date", null);
		playlist.owner = json.optString("owner", null);
		playlist.source = PlaylistSource.valueOf(json.getString("source"));
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
		JSONArray order = json.getJSONArray("order");
		// A stored order whose length differs from the item count is ignored, and the order of the
		// new Playlist stays as it is.
		if (order.length() == items.size()) {
			for (int k = 0; k < order.length(); k++) {
				playlist.order[k] = order.getInt(k);
			}
		}
		// Set last and through setCurrentIndex, once the stored order is in place.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}
}
