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
	
	public final void onInfoLoaded(final TrackMetadata result)
	{
		Player.removeDialog(3);
		Player.resetPlayStartQueued();
		Player.trackTitle = item.getTitle();
		// A null result blanks artist, album and year, so values from the previous track do not
		// linger.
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
		Player.trackUrl = item.getUrl();
		// The view is filled before showDialog(2), so the dialog opens with these values.
		Player.populatePlayDetailsDialogView();
		Player.showingTrackInfo = true;
		Player.scrollToTrackInfoPosition();
		Player.showDialog(2);
	}
}
