/*
 * Copies the service position into the seek bar and currentTime text, showing 0:00 when the
 * position is -1. While playing it reposts player.progressUpdater after 1000 ms. With no seek bar
 * it calls flagOnPosition instead.
 */
package nl.welnofen.singers;

final class ProgressUpdateRunnableAlt implements Runnable
{
	final Audio29519 player;
	
	ProgressUpdateRunnableAlt(final Audio29519 player)
	{
		this.player = player;
	}
	
	public final void run()
	{
		if (player.audioService != null)
		{
			if (player.seekBar != null)
			{
				final int position = player.audioService.getPosition();
				
				if (position != -1)
				{
					player.seekBar.setProgress(position);
					player.setCurrentTime(Audio29519.formatTime(position));
				}
				else
				{
					player.seekBar.setProgress(position);
					player.setCurrentTime("0:00");
				}
				
				if (player.audioService.isPlaying())
				{
					final long delayMs = 1000L;
					player.seekBar.postDelayed(player.progressUpdater, delayMs);
				}
			}
			else
			{
				Audio29519.flagOnPosition();
			}
		}
	}
}
