/*
 * Handles a metadata lookup result for one item and shows it in dialog 2. It removes dialog 3 and
 * clears the pending item, then fills title and URI from the item. Artist, album and year come
 * from the result, or are empty strings when the result is null. The info task is cleared just
 * before the dialog opens.
 */
package nl.welnofen.singers;

final class ItemInfoCallback implements TrackInfoListener
{
	final Audio29515 Player;
	final AudioItem item;
	
	ItemInfoCallback(final Audio29515 player, final AudioItem item)
	{
		this.Player = player;
		this.item = item;
	}
	
	public final void onResult(final TrackMetadata result)
	{
		Player.removeDialog(3);
		Audio29515.clearPendingItem(Player);
		Player.trackTitle = item.getTitle();
		if (result != null)
		{
			Player.trackArtist = result.getArtist();
			Player.trackAlbum = result.getAlbum();
			Player.trackYear = result.getYear();
		}
		else
		{
			Player.trackArtist = "";
			Player.trackAlbum = "";
			Player.trackYear = "";	
		}
		Player.trackShoutcast = "";
		Player.trackDescription = item.getUri();
		// The scroll offset is reset before showDialog(2), so the dialog opens at the top.
		Audio29515.resetInfoScroll(Player);
		Player.showingTrackInfo = true;
		Audio29515.clearInfoTask(Player);
		Player.showDialog(2);
	}
}
