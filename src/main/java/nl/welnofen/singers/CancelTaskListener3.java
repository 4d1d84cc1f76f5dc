/*
 * When its dialog is cancelled, it interrupts the running info task, clears the player's info task
 * and pending item, and removes dialog 3. With no task running it does nothing.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener
{
	final Audio29515 player;
	
	CancelTaskListener3(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void onCancel(final DialogInterface dialog)
	{
		if (player.infoTask != null)
		{
			player.infoTask.cancel(true);
			Audio29515.clearInfoTask(player);
			Audio29515.clearPendingItem(player);
			player.removeDialog(3);
		}
	}
}
