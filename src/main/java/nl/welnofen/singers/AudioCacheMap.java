/*
 * Keeps one download record per track uri and converts the whole map two ways: to and from JSON
 * for the file on disk, and to and from a Parcel for intents. Writers go through entry, which
 * creates a record on first use. Readers go through getItem, which falls back to
 * CacheItem.empty(), so a read never adds an entry. Only setStatus tells the listener, and setItem
 * reaches it through setStatus. The JSON and Parcel forms hold the same five fields per record,
 * and both readers rebuild the map through entry.
 */
package nl.welnofen.singers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map from track uri to CacheItem. Setting a value for a uri without an
 * entry adds one. AudioCacheService uses it on the main thread and the screens' cache-sync tasks
 * on theirs, so its members are synchronized. It goes to AudioCacheSaver and comes back from
 * AudioCacheLoader as a Parcelable, and is stored as JSON.
 */
public final class AudioCacheMap implements DownloadTask, Parcelable {
	/**
	 * A shared empty map; AudioCacheService never keeps it.
	 */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();

	/**
	 * Only entry puts into this map; nothing in the class removes from it.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Null means no one is told of status changes.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public String getCacheDirPath() {
		return PlaybackSettings.getCacheDirPath();
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() instead of null, so isCached, getFilePath and
		// getStatus need no null check.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public synchronized void setItem(String uri, int totalBytes, CacheState downloadState) {
		// The size is stored before setStatus, so by the time the listener is called the whole
		// update is in place.
		entry(uri).totalBytes = totalBytes;
		setStatus(uri, downloadState);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized void setFilePath(String uri, String path) {
		entry(uri).filePath = path;
	}

	@Override
	public synchronized void setStatus(String uri, CacheState status) {
		entry(uri).state = status;
		// The listener runs while this map's lock is held, on whichever thread made the change.
		if (listener != null)
			listener.statusChanged(uri, status);
	}

	@Override
	public synchronized void setPlayable(String uri, boolean playable) {
		entry(uri).cached = playable;
	}

	/**
	 * Not synchronized, because it reads no map state and only turns a path into a file uri
	 * string.
	 */
	@Override
	public String getFileUrl(String path) {
		return Uri.fromFile(new File(path)).toString();
	}

	/**
	 * The file is named by the MD5 of the url, so each url has one file, and keeps the url's
	 * extension for the player.
	 */
	@Override
	public String generateFileName(String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			// The 1 makes the BigInteger non-negative, and %032x pads with leading zeros, so a
			// digest that starts with a zero byte still gives 32 hex digits.
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must supply, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		// dot > 0 skips a segment with no dot and one that starts with a dot: song.mp3 gives the
		// hash plus .mp3, while .hidden gives the bare hash.
		if (dot > 0)
			name += segment.substring(dot);
		// The result is a full path inside the cache folder, not only a file name.
		return new File(getCacheDirPath(), name).getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Not synchronized itself. Synchronized callers hold the lock, and fromJson and CREATOR work
	 * on a map that no other thread has seen yet.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			// The state is stored by its enum name. If a CacheState constant is renamed, valueOf
			// in fromJson throws on older files, and the loader reports ERROR.
			object.put("state", item.state.name());
			object.put("cached", item.cached);
			object.put("filePath", item.filePath);
			object.put("totalBytes", item.totalBytes);
			object.put("progress", item.progress);
			json.put(entry.getKey(), object);
		}
		return json;
	}

	/**
	 * Reads what toJson wrote; an unknown state throws IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		Iterator<String> uris = json.keys();
		while (uris.hasNext()) {
			String uri = uris.next();
			// Every top-level key must hold an object with all five fields; if one is missing or
			// of the wrong type, a JSONException is thrown.
			JSONObject object = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.state = CacheState.valueOf(object.getString("state"));
			item.cached = object.getBoolean("cached");
			item.filePath = object.getString("filePath");
			item.totalBytes = object.getInt("totalBytes");
			item.progress = object.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The count goes first so createFromParcel knows how many records follow.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// Fields are written in exactly the order createFromParcel reads them, so a change to
			// one side needs the same change to the other.
			dest.writeString(item.state.name());
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.totalBytes);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size, so a size of 0 reads no records.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.state = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				item.filePath = in.readString();
				item.totalBytes = in.readInt();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
