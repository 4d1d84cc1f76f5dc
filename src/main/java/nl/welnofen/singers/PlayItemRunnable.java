package nl.welnofen.singers;

final class PlayItemRunnable implements Runnable
{
	final Audio29519 player;
	final AudioItem item;
	final TrackMetadata result;
	
	PlayItemRunnable(final Audio29519 player, final AudioItem item, final TrackMetadata result)
	{
		this.player = player;
		this.item = item;
		this.result = result;
	}
	
	/**
	 * The view is filled before showDialog(2) so the dialog shows this item; then its URI
	 * is checked against lastBadHtml.
	 */
	public final void run()
	{
		player.removeDialog(3);
		
		player.setTrackInfo(this.item, this.result);
		
		Audio29519.resetTrackInfoScrollY(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
		
		final String id = this.item.getUri();
		player.isNewTrack(id);
	}
}
