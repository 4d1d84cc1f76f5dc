/*
 * Handles a metadata lookup result for one item on Audio29519 and opens dialog 2. Dialog 3 is
 * removed and the pending item cleared. Title and description come from the item, and artist,
 * album and year from the result or empty strings when it is null. The scroll is reset and the
 * task cleared before showing.
 */
package nl.welnofen.singers;

final class ItemInfoCallbackAlt implements TrackInfoListener
{
	final Audio29519 Player;
	final AudioItem item;
	
	ItemInfoCallbackAlt(final Audio29519 player, final AudioItem item)
	{
		this.Player = player;
		this.item = item;
	}
	
	public final void onResult(final TrackMetadata result)
	{
		Player.removeDialog(3);
		Audio29519.clearPendingItem(Player);
		Player.trackInfoTitle = item.getTitle();
		if (result != null)
		{
			Player.trackInfoArtist = result.getArtist();
			Player.trackInfoAlbum = result.getAlbum();
			Player.trackInfoYear = result.getYear();
		}
		else
		{
			Player.trackInfoArtist = "";
			Player.trackInfoAlbum = "";
			Player.trackInfoYear = "";	
		}
		Player.trackInfoShoutcast = "";
		Player.trackInfoDescription = item.getUri();
		Audio29519.resetTrackInfoScrollY(Player);
		Player.showingTrackInfo = true;
		Audio29519.clearTrackInfoTask(Player);
		Player.showDialog(2);
	}
}
