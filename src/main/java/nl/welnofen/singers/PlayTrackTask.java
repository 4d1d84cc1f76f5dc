/*
 * Removes dialog 3 and opens dialog 2. It first stores the item's metadata, resets the scroll
 * offset and sets mShowingTrackInfo, then calls hasNewHtmlOf with the item's uri.
 */
package nl.welnofen.singers;

final class PlayTrackTask implements Runnable {
	final Audio29529 audio;
	final AudioItem item;
	final TrackMetadata result;
	
	PlayTrackTask(Audio29529 a, AudioItem it, TrackMetadata m) {
		audio = a;
		item = it;
		result = m;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio29529.setTrackInfo(audio, item, result);
		Audio29529.clearTrackInfoScrollY(audio);
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
		Audio29529.hasNewHtmlOf(audio, item.getUri());
	}
}
