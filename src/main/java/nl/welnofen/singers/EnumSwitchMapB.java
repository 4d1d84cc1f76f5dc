/*
 * Fills static int tables once, when the class loads, that turn the ordinals of selected
 * PlaylistMode, PlaylistStatus, PlayerState and RepeatMode constants into case numbers starting at
 * 1, for int-based switches. Unlisted constants stay 0. Every store swallows NoSuchFieldError, so
 * a constant absent from its enum at run time just leaves a 0 and class initialization still
 * succeeds.
 */
package nl.welnofen.singers;

/**
 * Auxiliary enum option indexer;
 */
final class EnumSwitchMapB {

    /**
     * Length matches the enum, so indexing by any ordinal stays in range; e.g. SEQUENTIAL reads 1.
     */
    static final int[] s_playOrder = new int[PlaylistMode.values().length];
    static final int[] s_playlistError;
    static final int[] s_playerState;
    static final int[] s_repeatMode;

    static {
        try {
            s_playOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError noFieldEx) {}

        // Non-error statuses are never assigned and read 0.
        s_playlistError = new int[PlaylistStatus.values().length];

        try {
            s_playlistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playlistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playlistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError noFieldEx) {}

        s_playerState = new int[PlayerState.values().length];

        try {
            s_playerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_playerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError noFieldEx) {}

        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        s_repeatMode = new int[RepeatMode.values().length];

        try {
            s_repeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError noFieldEx) {}

        try {
            s_repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError noFieldEx) {}
    }
}
