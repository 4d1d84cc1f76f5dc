/*
 * Holds four lookup tables, one each for PlaylistMode, PlaylistStatus, PlayerState and RepeatMode.
 * Each table is indexed by a constant's ordinal and holds a small case number. The static block
 * fills them once when the class loads, and constants it does not list keep 0.
 */
package nl.welnofen.singers;

final class EnumSwitchMaps2 {
	static final int[] $SwitchMap$nl$arabic$singers$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$nl$arabic$singers$PlaylistStatus;
	static final int[] $SwitchMap$nl$arabic$singers$PlayerState;
	static final int[] $SwitchMap$nl$arabic$singers$RepeatMode;

	static {
		// Each assignment has its own try, so if a constant is missing from the enum at run time,
		// only that entry is skipped and stays 0 while the rest still fill.
		try {
			$SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError ex2) {
		}
		// Arrays are sized from values().length, so unlisted constants simply leave zero slots;
		// for example, ERROR_EXPANDING's slot gets 3.
		$SwitchMap$nl$arabic$singers$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError ex3) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError ex4) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError ex5) {
		}
		// PlayerState gets 1 to 4 in the order Preparing, Stopped, Playing, Paused, whatever their
		// ordinals are.
		$SwitchMap$nl$arabic$singers$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError ex6) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError ex7) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError ex8) {
		}
		try {
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError ex9) {
		}
		$SwitchMap$nl$arabic$singers$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError ex10) {
		}
		try {
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError ex11) {
		}
		try {
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError ex12) {
		}
	}
}
