/*
 * Cache and playback states of one track. New entries start at NONE, and the sync tasks set
 * PLAYING, STREAMING, PAUSED and STOPPED.
 */
package nl.welnofen.singers;

/**
 * Where a track stands in the audio cache: its download (QUEUED to DOWNLOADED, CANCELLED, ERROR),
 * READY when a cached copy was found or dropped, and what the player does with it (PLAYING,
 * STREAMING, PAUSED, STOPPED). AudioCacheService broadcasts the name.
 */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
