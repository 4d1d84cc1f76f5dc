/*
 * Audio29483 passes MANUAL when its next button moves the selection without the service.
 */
package nl.welnofen.singers;

/**
 * Why a playlist moves to its next track: the user asked for it, or the current track ended.
 */
public enum AdvanceReason {
	MANUAL, COMPLETED
}
