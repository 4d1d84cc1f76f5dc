/*
 * Passes a loaded track's metadata to Audio29519 through showTrackInfo. On a load error with code
 * -1 or -3 it stores the failing URL in lastBadHtml, and other codes change nothing.
 */
package nl.welnofen.singers;

final class ItemLoadListenerAlt implements TrackLoadListener
{
	final Audio29519 Player;
	final AudioItem item;
	
	ItemLoadListenerAlt(final Audio29519 player, final AudioItem item)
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
		Player.showTrackInfo(this.item, result);
	}
}
