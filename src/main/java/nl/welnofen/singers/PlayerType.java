/*
 * STREAM is the only value, so every player takes its audio that way.
 */
package nl.welnofen.singers;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
