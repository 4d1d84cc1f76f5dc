/*
 * Replaces dialog 3 with dialog 2 after filling Audio29528's track info from the item and
 * metadata. It resets the scroll and sets showingTrackInfo before showing, then passes the item's
 * URI to hasNewHtmlOf.
 */
package nl.welnofen.singers;

final class ShowTrackRunnableB implements Runnable {

	final Audio29528 activity;
	final AudioItem item;
	final TrackMetadata callback;

	ShowTrackRunnableB(Audio29528 activity, AudioItem item, TrackMetadata callback) {
		this.activity = activity;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio29528.fillTrackInfo(activity, item, callback);
		Audio29528.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Audio29528.hasNewHtmlOf(activity, item.getUri());
	}
}
