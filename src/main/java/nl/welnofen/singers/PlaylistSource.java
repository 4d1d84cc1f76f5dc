/*
 * Stored in playlist JSON by name and read back with valueOf.
 */
package nl.welnofen.singers;

/**
 * Where a playlist comes from: AUTOMATIC playlists are built from the app's track arrays.
 */
public enum PlaylistSource {
	AUTOMATIC
}
