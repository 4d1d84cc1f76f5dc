/*
 * Shows the track-info dialog on Audio29519 for an item without fetched metadata. It removes
 * dialog 3, clears the pending item and info task, and takes the title and description from the
 * item's title and URI. It blanks artist, album, year and shoutcast, resets the scroll and opens
 * dialog 2.
 */
package nl.welnofen.singers;

final class InfoDialogRunnableAlt implements Runnable
{
	final Audio29519 player;
	final AudioItem item;
	
	InfoDialogRunnableAlt(final Audio29519 player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	public final void run()
	{
		player.removeDialog(3);
		Audio29519.clearPendingItem(player);
		Audio29519.clearTrackInfoTask(player);
		player.trackInfoTitle = this.item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = this.item.getUri();
		Audio29519.resetTrackInfoScrollY(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
