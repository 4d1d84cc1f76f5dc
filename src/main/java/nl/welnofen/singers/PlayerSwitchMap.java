/*
 * Fills four lookup arrays once, in the static initializer, when the class first loads. Each array
 * is sized to its enum's value count. Ordinals are read at load time, so the case numbers do not
 * depend on where constants sit in their enum. Each assignment has its own try, so a
 * NoSuchFieldError for one constant skips only that entry.
 */
package nl.welnofen.singers;

/**
 * Tables that map enum ordinals to case numbers 1..n for switch statements on PlaylistMode,
 * PlaylistStatus, PlayerState and RepeatMode; any constant not listed keeps 0, which falls to the
 * default case.
 */
final class PlayerSwitchMap {
    /**
     * Only this array is created in its declaration; the other three are final but assigned once
     * in the static block below.
     */
    static final int[] $SwitchMap$nl$arabic$singers$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$nl$arabic$singers$PlaylistStatus;
    static final int[] $SwitchMap$nl$arabic$singers$PlayerState;
    static final int[] $SwitchMap$nl$arabic$singers$RepeatMode;

    static {
        try {
            // SEQUENTIAL maps to 1 and SHUFFLE to 2, so a switch on this table's entry for a
            // mode's ordinal picks case 1 or 2.
            $SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Only the three error statuses get numbers, 1 to 3; every other PlaylistStatus reads 0.
        $SwitchMap$nl$arabic$singers$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order.
        $SwitchMap$nl$arabic$singers$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$nl$arabic$singers$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
