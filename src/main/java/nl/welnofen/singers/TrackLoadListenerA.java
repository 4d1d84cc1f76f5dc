/*
 * Handles a track load outcome: status codes -3 and -1 store the url in lastBad7Html, and other
 * error codes change nothing. Loaded metadata goes to applyTrackInfoOf together with the item.
 */
package nl.welnofen.singers;

final class TrackLoadListenerA implements TrackLoadListener {
	final Audio29528 audio;
	final AudioItem item;
	
	TrackLoadListenerA(Audio29528 a, AudioItem it) {
		audio = a;
		item = it;
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		final String message = "onError: " + statusCode + " for: " + url;
		switch (statusCode) {
			case -3:
			case -1: {
				audio.lastBad7Html = url;
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public final void onLoaded(TrackMetadata m) {
		Audio29528.applyTrackInfoOf(audio, item, m);
	}
}
