/*
 * Receives the metadata lookup result for one AudioItem, fills the activity's track-info fields
 * from the item and the result, and replaces dialog 3 with dialog 2.
 */
package nl.welnofen.singers;

final class TrackInfoCallback4 implements TrackInfoListener
{
    final Audio29530 activity;
    final AudioItem item;

    TrackInfoCallback4(final Audio29530 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year as
     * empty strings.
     */
    public final void onResult(final TrackMetadata info)
    {
        // Dialog 3 is removed and the old info cleared first, so no field from a previous item
        // carries over into dialog 2.
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();

        this.activity.trackInfoTitle = this.item.getTitle();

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

        // trackInfoShoutcast is blanked on both paths, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        // prepareTrackInfo runs only after every field is assigned. showingTrackInfo is set before
        // the load is stopped and dialog 2 is shown.
        this.activity.prepareTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.stopTrackInfoLoad();
        this.activity.showDialog(2);
    }
}
