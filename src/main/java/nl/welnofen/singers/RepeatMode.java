/*
 * Stored in playlist JSON by name and read back with valueOf.
 */
package nl.welnofen.singers;

/**
 * What happens when a track ends: stop at the end of the list, repeat the track, or start the
 * list again.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
