package nl.welnofen.singers;

final class PlayItemRunnable implements Runnable
{
	final Audio29519 player;
	final AudioItem item;
	final TrackMetadata2 result;
	
	PlayItemRunnable(final Audio29519 player, final AudioItem item, final TrackMetadata2 result)
	{
		this.player = player;
		this.item = item;
		this.result = result;
	}
	
	/**
	 * The view is filled before showDialog(2) so the dialog shows this item; then the cached mark
	 * for its id is updated.
	 */
	public final void run()
	{
		player.removeDialog(3);
		
		player.setTrackInfo(this.item, this.result);
		
		player.populatePlayDetailsDialogView();
		player.showingTrackInfo = true;
		player.showDialog(2);
		
		final String id = this.item.getId();
		player.updateTrackCached(id);
	}
}
