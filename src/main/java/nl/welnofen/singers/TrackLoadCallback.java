/*
 * Passes loaded metadata, with the item given at construction, to Audio29525's onTrackInfoLoaded.
 * On error, codes -3 and -1 store the message in lastStatusHtml, and any other code is ignored.
 */
package nl.welnofen.singers;

final class TrackLoadCallback implements TrackLoadListener {
	final Audio29525 activity;
	final AudioItem item;

	TrackLoadCallback(Audio29525 audio29525, AudioItem audioItem) {
		this.activity = audio29525;
		this.item = audioItem;
	}

	@Override
	public final void onError(String message, int exitCode) {
		String obj = "onError: " + exitCode + " for: " + message;
		switch (exitCode) {
			case -3:
			case -1:
				activity.lastStatusHtml = message;
				return;
			default:
				return;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.onTrackInfoLoaded(item, metadata);
	}
}
