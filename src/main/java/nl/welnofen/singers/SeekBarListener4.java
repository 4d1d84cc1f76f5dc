/*
 * Turns user drags on the seek bar into seeks. Changes not made by the user, such as setProgress
 * from the progress updater, are ignored. Touch start and stop do nothing.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener
{
	final Audio29519 player;
	
	SeekBarListener4(final Audio29519 player)
	{
		this.player = player;
	}
	
	public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser)
	{
		if (fromUser)
		{
			if (player.audioService != null)
			{
				// Without an active playlist the drag only updates the time text, not the playback
				// position.
				if (player.isPlaylistActive())
				{
					player.audioService.seekTo(progress);
				}
				
				final String time = Audio29519.formatTime(progress);
				
				player.setCurrentTime(time);
			}
		}
	}

	public void onStartTrackingTouch(final SeekBar seekbar)
	{
		
	}

	public void onStopTrackingTouch(final SeekBar seekbar)
	{
		
	}
}
