package nl.welnofen.singers;

/**
 * Opens the track-info dialog with only the item's title and genre; artist, album, year and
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

		Audio29529.access$5100(audio);
		Audio29529.access$5400(audio);

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoGenre = item.getGenre();

		Audio29529.access$4600(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
