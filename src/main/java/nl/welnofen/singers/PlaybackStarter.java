/*
 * Shows the info dialog for an item whose metadata is already at hand. It removes dialog 3, fills
 * the track info from the item and the stored metadata, resets the scroll and shows dialog 2.
 * Last, it passes the item's URI to hasNewHtmlOf.
 */
package nl.welnofen.singers;

final class PlaybackStarter implements Runnable {
    final Audio29477 activity;
    final AudioItem item;
    final TrackMetadata callback;
    PlaybackStarter(final Audio29477 activity, final AudioItem item, final TrackMetadata callback) {
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio29477.fillTrackInfo(activity, item, callback);
        Audio29477.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio29477.hasNewHtmlOf(activity, item.getUri());
    }
}
