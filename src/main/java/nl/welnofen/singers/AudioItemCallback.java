/*
 * Receives the load result for one AudioItem. On success it passes the metadata and the stored
 * item to Audio29477.applyTrackInfoOf. On error, only result codes -3 and -1 record the URL in
 * lastBadHtml, and every other code is ignored.
 */
package nl.welnofen.singers;

final class AudioItemCallback implements TrackLoadListener {
    final Audio29477 activity;
    final AudioItem item;

    AudioItemCallback(Audio29477 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int result) {
        final String desc = "onError: " + result + " for: " + url;
        switch (result) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        Audio29477.applyTrackInfoOf(this.activity, this.item, metadata);
    }
}
