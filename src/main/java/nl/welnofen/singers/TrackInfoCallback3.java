/*
 * Fills Audio29525's track-info fields when a metadata result arrives, then shows dialog 2 in
 * place of dialog 3. Title and description always come from the item, and trackInfoShoutcast is
 * always emptied.
 */
package nl.welnofen.singers;

final class TrackInfoCallback3 implements TrackInfoListener {
	final Audio29525 activity;
	final AudioItem item;

	TrackInfoCallback3(Audio29525 audio29525, AudioItem audioItem) {
		this.activity = audio29525;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio29525.clearPendingItem(activity);

		activity.trackInfoTitle = this.item.getTitle();

		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getUri();
		Audio29525.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		// The info task is cleared only after every field and showingTrackInfo are set.
		Audio29525.clearInfoLoadTask(activity);
		activity.showDialog(2);
	}
}
