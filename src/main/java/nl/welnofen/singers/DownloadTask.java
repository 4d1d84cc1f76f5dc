/*
 * Every call is keyed by a track's uri string, and the getters described below answer an unknown
 * uri with a neutral value rather than failing, so callers may ask before any entry exists.
 */
package nl.welnofen.singers;

/**
 * The uri-keyed audio cache: for each track its state, its downloaded file and its playback
 * position. AudioCacheMap holds it; AudioCacheService offers it to its clients.
 */
public interface DownloadTask {
	/**
	 * The folder the downloaded files go to.
	 */
	String getCacheDirPath();

	/**
	 * Tells an unknown uri apart from an entry that holds default values, which getItem and
	 * getStatus cannot do.
	 */
	boolean hasItem(String uri);

	/**
	 * The track's entry, or an empty one when the uri has none.
	 */
	CacheItem getItem(String uri);

	/**
	 * Stores the track's playback position in milliseconds; 0 starts it from the beginning.
	 */
	void setProgress(String uri, int progress);

	void setItem(String uri, int totalBytes, CacheState downloadState);

	/**
	 * Whether the track has a downloaded copy that can be played.
	 */
	boolean isCached(String uri);

	/**
	 * The path of the track's downloaded file, or "" when the uri has no entry.
	 */
	String getFilePath(String uri);

	/**
	 * The track's cache state, NONE when the uri has no entry.
	 */
	CacheState getStatus(String uri);

	void setFilePath(String uri, String path);

	void setStatus(String uri, CacheState status);

	/**
	 * After deleting a file, FileExistsCallback sets this to false through AudioCacheService and
	 * keeps the entry.
	 */
	void setPlayable(String uri, boolean playable);

	/**
	 * The file: url of a path in the cache.
	 */
	String getFileUrl(String path);

	/**
	 * The path in the cache folder that the file of this url is downloaded to.
	 */
	String generateFileName(String url);

	/**
	 * Who hears of state changes; null for no one.
	 */
	void setListener(CacheListener listener);
}
