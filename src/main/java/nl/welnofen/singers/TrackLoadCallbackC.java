/*
 * Records a failed stream's URL on Audio29531 and forwards every result, successful or not, to its
 * finishTrackInfo.
 */
package nl.welnofen.singers;

/**
 * Receives the status that RingtoneLoader read from a live stream's server.
 */
final class TrackLoadCallbackC implements TrackLoadListener
{
    final Audio29531 activity;
    final AudioItem item;

    TrackLoadCallbackC(final Audio29531 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    public final void onError(final String url, final int reason)
    {
        // Only reasons -3 and -1 record the url in lastBadHtml. Every other reason is ignored.
        switch (reason)
        {
        // -1 and -3 are the ERROR_UNREADABLE and ERROR_UNPARSABLE codes that TrackLoadListener
        // names.
        case -3:
        case -1:
            this.activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    /**
     * The result goes to finishTrackInfo together with this callback's item.
     */
    public final void onLoaded(final TrackMetadata info)
    {
        // Because onError comes first, lastBadHtml is already set by the time a failure's
        // TrackMetadata.empty() arrives here.
        this.activity.finishTrackInfo(this.item, info);
    }
}
