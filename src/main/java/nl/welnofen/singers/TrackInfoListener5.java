/*
 * Turns the two TrackLoadListener calls into one of two abstract callbacks, remembering the URL
 * from onError until onLoaded arrives.
 */
package nl.welnofen.singers;

/**
 * The live-stream listener of Audio29506 and Audio29503, fed by RingtoneLoader with one call per
 * load: the status, and the value to keep as the last bad stream. trackInfoLoaded gets null for it
 * when the status page was read; trackInfoLoadedBad gets the stream's URL when the page could not
 * be read or parsed, so that URL is not fetched again.
 */
abstract class TrackInfoListener5 implements TrackLoadListener {
	/**
	 * Never cleared once set: after one failure, every later onLoaded on this instance goes to
	 * trackInfoLoadedBad with that URL.
	 */
	private String badUrl;

	public abstract void trackInfoLoaded(TrackMetadata trackMetadata, String htmlString);

	public abstract void trackInfoLoadedBad(TrackMetadata trackMetadata, String htmlString);

	/**
	 * RingtoneLoader reports a failure just before the empty metadata that follows it.
	 */
	@Override
	public final void onError(String url, int code) {
		badUrl = url;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		if (badUrl == null) {
			trackInfoLoaded(metadata, null);
		} else {
			trackInfoLoadedBad(metadata, badUrl);
		}
	}
}
