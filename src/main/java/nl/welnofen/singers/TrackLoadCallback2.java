/*
 * Handles the outcome of loading one AudioItem's data. On reasons -3 and -1 the failing URL is
 * stored in lastBadHtml; on success the metadata is passed with the item to
 * Audio29530.onTrackLoaded.
 */
package nl.welnofen.singers;

final class TrackLoadCallback2 implements TrackLoadListener
{
    final Audio29530 activity;
    final AudioItem item;

    TrackLoadCallback2(final Audio29530 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    public final void onError(final String url, final int reason)
    {
        final String errorMsg = "onError: " + reason + " for: " + url;

        // Every other reason returns without any change, leaving lastBadHtml as it was.
        switch (reason)
        {
        case -3:
        case -1:
            this.activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    public final void onLoaded(final TrackMetadata info)
    {
        Audio29530.onTrackLoaded(this.activity, this.item, info);
    }
}
