/*
 * Fills the activity's track-info fields when a metadata lookup returns, then replaces dialog 3
 * with dialog 2. Title and description come from the item. Artist, album and year come from the
 * result, or become empty strings when it is null. Shoutcast is set empty in both cases.
 */
package nl.welnofen.singers;

final class TrackInfoListenerA implements TrackInfoListener {
	final Audio29528 audio;
	final AudioItem item;
	
	TrackInfoListenerA(Audio29528 a, AudioItem ai) {
		audio = a;
		item = ai;
	}
	
	@Override
	public final void onResult(TrackMetadata d) {
		audio.removeDialog(3);

		Audio29528.clearPendingItem(audio);
		
		audio.trackInfoTitle = item.getTitle();
		if (d != null) {
			audio.trackInfoArtist = d.getArtist();
			audio.trackInfoAlbum = d.getAlbum();
			audio.trackInfoYear = d.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		Audio29528.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio29528.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
