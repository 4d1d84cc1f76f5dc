/*
 * Fills lookup arrays indexed by enum ordinal, giving each listed constant a case number starting
 * at 1. Slots left unset stay 0. Each assignment is guarded by NoSuchFieldError, so if a constant
 * is missing at runtime its slot stays 0 instead of class initialization failing.
 */
package nl.welnofen.singers;

// Maps enum constants to the case numbers used by switches over them
final class SwitchMapHolder {
	/**
	 * Example: SHUFFLE gets 2, so playbackOrderMap[PlaylistMode.SHUFFLE.ordinal()] yields 2 and
	 * selects case 2.
	 */
	static final int[] playbackOrderMap = new int[PlaylistMode.values().length];
	static final int[] playlistStatusMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;

	static {
		try {
			playbackOrderMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playbackOrderMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Each array is sized from values().length, so every ordinal has a slot whatever order the
		// constants are in.
		playlistStatusMap = new int[PlaylistStatus.values().length];
		try {
			playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		playerStateMap = new int[PlayerState.values().length];
		try {
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
