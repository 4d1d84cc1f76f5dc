/*
 * Handles a track load outcome: status codes -3 and -1 store the url in mLastBad7Html, and other
 * error codes change nothing. Loaded metadata goes to deliverTrackInfo together with the item.
 */
package nl.welnofen.singers;

final class TrackLoadListenerB implements TrackLoadListener {
	final Audio29529 audio;
	final AudioItem item;
	
	TrackLoadListenerB(Audio29529 a, AudioItem it) {
		audio = a;
		item = it;
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		final String message = "onError: " + statusCode + " for: " + url;
		switch (statusCode) {
			case -3:
			case -1: {
				audio.mLastBad7Html = url;
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public final void onLoaded(TrackMetadata m) {
		Audio29529.deliverTrackInfo(audio, item, m);
	}
}
