package nl.welnofen.singers;

/**
 * Opens the track-info dialog with only the item's title and description; artist, album, year and
 * shoutcast stay empty.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio29528 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio29528 a, AudioItem ai) {
		audio = a;
		item = ai;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio29528.clearPendingItem(audio);
		Audio29528.clearTrackInfoTask(audio);

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		Audio29528.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
