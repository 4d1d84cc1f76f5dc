package nl.welnofen.singers;

/**
 * Shows dialog 2 for item with only its title and location, with all metadata fields cleared.
 */
final class ResetTrackRunnable implements Runnable {
	final Audio29525 activity;
	final AudioItem item;

	ResetTrackRunnable(Audio29525 audio29525, AudioItem audioItem) {
		this.activity = audio29525;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio29525.clearPendingItem(activity);
		// clearInfoLoadTask runs here before the fields are filled, unlike the metadata callback, where
		// it runs after.
		Audio29525.clearInfoLoadTask(activity);
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getUri();
		Audio29525.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
