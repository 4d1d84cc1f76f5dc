/*
 * Holds lookup tables that map enum ordinals to case numbers for switches over PlaylistMode,
 * PlaylistStatus, PlayerState and RepeatMode. Each table is sized by values().length and filled
 * once in the static initializer, with the listed constants numbered from 1 in the order shown.
 * For example, RepeatMode.ALL_TRACKS maps to 3 whatever its ordinal is.
 */
package nl.welnofen.singers;

final class SwitchMapHolderAlt
{
	/**
	 * Only this table is created in its declaration; the other three are created in the static
	 * block right before they are filled.
	 */
	static final int[] $SwitchMap$nl$arabic$singers$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$nl$arabic$singers$PlaylistStatus;
	static final int[] $SwitchMap$nl$arabic$singers$PlayerState;
	static final int[] $SwitchMap$nl$arabic$singers$RepeatMode;
	
	static
	{
		try
		{
			// Each store sits in its own try block, so a constant missing at run time raises
			// NoSuchFieldError, which is swallowed. Its slot stays 0 while the remaining entries
			// are still filled.
			$SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		$SwitchMap$nl$arabic$singers$PlaylistStatus = new int[PlaylistStatus.values().length];
		try
		{
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		$SwitchMap$nl$arabic$singers$PlayerState = new int[PlayerState.values().length];
		try
		{
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		$SwitchMap$nl$arabic$singers$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$nl$arabic$singers$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
	}
}
