/*
 * Clears showingTrackInfo on the player for any button of its dialog, since the button index is
 * ignored.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ClickFlagListener2 implements DialogInterface.OnClickListener
{
	final Audio29515 player;
	
	ClickFlagListener2(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void onClick(final DialogInterface dialog, final int button)
	{
		player.showingTrackInfo = false;
	}
}
