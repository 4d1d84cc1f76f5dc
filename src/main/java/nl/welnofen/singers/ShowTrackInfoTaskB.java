package nl.welnofen.singers;

/**
 * Opens the track-info dialog with only the item's title and description; artist, album, year and
 * shoutcast stay empty.
 */
final class ShowTrackInfoTaskB implements Runnable {
	final Audio29529 audio;
	final AudioItem item;
	
	ShowTrackInfoTaskB(Audio29529 a, AudioItem ai) {
		audio = a;
		item = ai;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio29529.clearGettingTrackItem(audio);
		Audio29529.clearTrackInfoTask(audio);

		audio.mTrackInfoTitle = item.getTitle();
		audio.mTrackInfoArtist = "";
		audio.mTrackInfoAlbum = "";
		audio.mTrackInfoYear = "";
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.getDescription();

		Audio29529.clearTrackInfoScrollY(audio);
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
	}
}
