/*
 * Shows dialog 2 for one item with its loaded metadata. Dialog 3 is removed, finishTrackInfo and
 * prepareTrackInfo fill the fields, and startTrackInfoLoad is called with the item's URI only
 * after the dialog is shown.
 */
package nl.welnofen.singers;

final class TrackLoadRunnable implements Runnable
{
    final Audio29530 activity;
    final AudioItem item;
    final TrackMetadata info;

    TrackLoadRunnable(final Audio29530 enclosing, final AudioItem ai, final TrackMetadata md)
    {
        this.activity = enclosing;
        this.item = ai;
        this.info = md;
    }
    public final void run()
    {
        this.activity.removeDialog(3);

        this.activity.finishTrackInfo(this.item, this.info);

        this.activity.prepareTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.startTrackInfoLoad(this.item.getUri());
    }

}
