/*
 * Fills the activity's m-prefixed track-info fields when a metadata lookup returns, then replaces
 * dialog 3 with dialog 2. Title and description come from the item. Artist, album and year come
 * from the result, or become empty strings when it is null. Shoutcast is set empty in both cases.
 */
package nl.welnofen.singers;

final class TrackInfoListenerB implements TrackInfoListener {
	final Audio29529 audio;
	final AudioItem item;
	
	TrackInfoListenerB(Audio29529 a, AudioItem ai) {
		audio = a;
		item = ai;
	}
	
	@Override
	public final void onResult(TrackMetadata d) {
		audio.removeDialog(3);

		Audio29529.clearGettingTrackItem(audio);
		
		audio.mTrackInfoTitle = item.getTitle();
		if (d != null) {
			audio.mTrackInfoArtist = d.getArtist();
			audio.mTrackInfoAlbum = d.getAlbum();
			audio.mTrackInfoYear = d.getYear();
		} else {
			audio.mTrackInfoArtist = "";
			audio.mTrackInfoAlbum = "";
			audio.mTrackInfoYear = "";
		}
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.getDescription();

		Audio29529.clearTrackInfoScrollY(audio);
		audio.mShowingTrackInfo = true;
		Audio29529.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
