/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the player
 * activity as context.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio29515 player;
	
	TrackInfoErrorRunnable(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
