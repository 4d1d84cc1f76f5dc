/*
 * Copies a load result into Audio29531's track-info fields, then swaps dialog 3 for dialog 2. The
 * item supplies title and description, and the metadata supplies artist, album and year.
 */
package nl.welnofen.singers;

/**
 * Receives the tags that MetadataLoader or StreamInfoLoader read for an asset or url track.
 */
final class TrackInfoCallbackC implements TrackInfoListener
{
    final Audio29531 activity;
    final AudioItem item;

    TrackInfoCallbackC(final Audio29531 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year
     * as empty strings.
     */
    public final void onResult(final TrackMetadata info)
    {
        this.activity.removeDialog(3);

        Audio29531.clearPendingItem(this.activity);

        this.activity.trackInfoTitle = this.item.getTitle();

        // TrackMetadata.empty() is not null, so a failed read takes this branch and copies its
        // null fields; only a literal null gives empty strings.
        if (null != info)
        {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Tag results carry no server status, so the status field is cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio29531.resetTrackInfoScrollY(this.activity);

        // The flag is set before showDialog(2); the finished task is dropped first.
        this.activity.showingTrackInfo = true;
        Audio29531.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
