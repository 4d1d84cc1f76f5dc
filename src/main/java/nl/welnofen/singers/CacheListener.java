/*
 * A single callback, keyed by the track's uri, that carries the state the track was just given.
 */
package nl.welnofen.singers;

/**
 * Told by the AudioCacheMap whenever a track's cache state is set.
 */
public interface CacheListener {
	void statusChanged(String uri, CacheState status);
}
