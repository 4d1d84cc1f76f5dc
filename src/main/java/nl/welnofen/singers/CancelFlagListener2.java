/*
 * When the dialog it is set on is cancelled, clears showingTrackInfo on the player.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelFlagListener2 implements DialogInterface.OnCancelListener
{
	final Audio29515 player;
	
	CancelFlagListener2(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void onCancel(final DialogInterface dialog)
	{
		player.showingTrackInfo = false;
	}
}
