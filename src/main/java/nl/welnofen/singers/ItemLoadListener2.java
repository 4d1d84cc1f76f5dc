/*
 * Passes a loaded track's metadata to the player through postTrackInfo. On a load error with code
 * -1 or -3 it records the failing URL in lastBadHtml, and other codes change nothing.
 */
package nl.welnofen.singers;

final class ItemLoadListener2 implements TrackLoadListener
{
	final Audio29515 Player;
	final AudioItem item;
	
	ItemLoadListener2(final Audio29515 player, final AudioItem item)
	{
		this.Player = player;
		this.item = item;
	}
	
	public final void onError(final String url, final int error)
	{
		final String msg = "onError: " + error + " for: " + url;
		
		switch (error)
		{
			case -3:
			case -1:
				Player.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
	
	public final void onLoaded(final TrackMetadata result)
	{
		Audio29515.postTrackInfo(Player, this.item, result);
	}
}
