/*
 * Plain record of one track's cache entry. Its package-visible fields are written directly by the
 * map, and only the state and the playable flag have getters.
 */
package nl.welnofen.singers;

/**
 * One track's entry in the AudioCacheMap, which sets its fields: the cache state, whether the
 * downloaded copy can be played, the file's path, the size the download announced and the
 * playback position in milliseconds.
 */
public final class CacheItem {
	/**
	 * The defaults are NONE, an empty path and zero counts, which are exactly what empty()
	 * returns.
	 */
	CacheState state = CacheState.NONE;
	boolean cached;
	String filePath = "";
	int totalBytes;
	int progress;

	/**
	 * An entry that knows nothing yet: NONE, not cached, no file.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	/**
	 * Whether the downloaded copy can be played instead of the track's uri.
	 */
	public boolean isCached() {
		return cached;
	}
}
