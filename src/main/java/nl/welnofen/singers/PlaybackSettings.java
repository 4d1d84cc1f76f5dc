/*
 * Each getter reads the preference anew on every call, so a changed setting counts from the next
 * read; the only state kept is the context that init stores.
 */
package nl.welnofen.singers;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, read from the app's default SharedPreferences, and the folder the cache
 * keeps its files in. The callers hold no Context, so AudioCacheService hands over the application
 * context when it is created. Every reader comes after that: the service itself, its map, and the
 * screens' cache-sync tasks, which run only with the service bound. Before it the defaults hold.
 */
public final class PlaybackSettings {
	private static final String CACHE_ENABLED = "cache_enabled";
	private static final String KEEP_CACHE = "keep_cache";
	private static final String PREFETCH = "prefetch";

	/**
	 * volatile, so a reader on another thread sees the context that init stored.
	 */
	private static volatile Context context;

	private PlaybackSettings() {
	}

	static void init(Context context) {
		// The application context lives as long as the process, so keeping it in a static field
		// does not hold on to the service.
		PlaybackSettings.context = context.getApplicationContext();
	}

	/**
	 * Whether tracks are downloaded to the cache and deleted from it at all; on by default.
	 */
	public static boolean isCacheEnabled() {
		return getBoolean(CACHE_ENABLED, true);
	}

	/**
	 * Whether cached tracks stay cached; when off, the cache-sync tasks mark them unplayable. On
	 * by default.
	 */
	public static boolean isKeepCache() {
		return getBoolean(KEEP_CACHE, true);
	}

	/**
	 * Whether the cache-sync tasks start the downloads still QUEUED; on by default, since only a
	 * download that was asked for is queued.
	 */
	public static boolean isPrefetch() {
		return getBoolean(PREFETCH, true);
	}

	/**
	 * The app's external cache folder while external storage is there, else its internal one,
	 * each with an "audio" folder inside; "" before AudioCacheService was created.
	 */
	static String getCacheDirPath() {
		Context current = context;
		if (current == null)
			return "";
		// The folder is only named here, not created.
		File dir = current.getExternalCacheDir();
		if (dir == null)
			dir = current.getCacheDir();
		return new File(dir, "audio").getPath();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Context current = context;
		if (current == null)
			return defaultValue;
		// A missing key gives the same default as the no-context case.
		return PreferenceManager.getDefaultSharedPreferences(current).getBoolean(key, defaultValue);
	}
}
