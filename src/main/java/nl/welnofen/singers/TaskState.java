/*
 * Plain values only; nothing here orders them or limits the moves between them.
 */
package nl.welnofen.singers;

/**
 * The state of a background job such as loading or saving a playlist.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
