/*
 * Shows the track-info dialog for an item without fetched metadata. It removes dialog 3, clears
 * the pending item and info task, and sets the title from the item and the description from its
 * URI. It blanks the other fields, resets the scroll and opens dialog 2.
 */
package nl.welnofen.singers;

final class InfoDialogRunnable implements Runnable
{
	final Audio29515 player;
	final AudioItem item;
	
	InfoDialogRunnable(final Audio29515 player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	public final void run()
	{
		player.removeDialog(3);
		Audio29515.clearPendingItem(player);
		Audio29515.clearInfoTask(player);
		player.trackTitle = this.item.getTitle();
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackShoutcast = "";
		player.trackDescription = this.item.getUri();
		Audio29515.resetInfoScroll(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
