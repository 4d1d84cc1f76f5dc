/*
 * Each run flips the currentTime view between visible and invisible, with pendingRestore holding
 * the phase. With no view it does nothing and leaves the phase unchanged.
 */
package nl.welnofen.singers;

import android.view.View;

final class ControlBlinkRunnableAlt implements Runnable
{
	final Audio29519 player;
	
	ControlBlinkRunnableAlt(final Audio29519 player)
	{
		this.player = player;
	}
	
	public final void run()
	{
		if (player.currentTime != null)
		{
			if (player.pendingRestore)
			{
				player.currentTime.setVisibility(View.VISIBLE);
			}
			else
			{
				player.currentTime.setVisibility(View.INVISIBLE);
			}
			
			player.pendingRestore = !player.pendingRestore;
		}
	}
}
