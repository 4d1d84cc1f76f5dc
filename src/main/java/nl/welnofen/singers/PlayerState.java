/*
 * Renaming a constant changes the names those broadcasts and preferences carry.
 */
package nl.welnofen.singers;

/**
 * What the player is doing. The names travel in broadcasts and preferences.
 */
public enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
