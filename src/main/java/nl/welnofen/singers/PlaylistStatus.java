/*
 * The values run in phases of loading, expanding and saving, each with in-progress and outcome
 * states.
 */
package nl.welnofen.singers;

/**
 * The state of a playlist manager, stored under STATUS in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
