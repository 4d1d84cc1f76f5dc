package nl.welnofen.singers;

import android.view.View;

final class ControlBlinkRunnableAlt implements Runnable
{
	final Audio29519 player;
	
	ControlBlinkRunnableAlt(final Audio29519 player)
	{
		this.player = player;
	}
	
	/**
	 * Each run flips pendingRestore, so repeated runs alternate between hiding and showing the
	 * current-time text.
	 */
	public final void run()
	{
		if (player.timeCurrentText != null)
		{
			if (player.pendingRestore)
			{
				player.timeCurrentText.setVisibility(View.VISIBLE);
			}
			else
			{
				player.timeCurrentText.setVisibility(View.INVISIBLE);
			}
			
			player.pendingRestore = !player.pendingRestore;
		}
	}
}
