/*
 * PlaylistExpander shuffles a SHUFFLE playlist once when building it; SEQUENTIAL keeps entry
 * order.
 */
package nl.welnofen.singers;

/**
 * The order in which a playlist is played.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
