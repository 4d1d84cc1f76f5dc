package nl.welnofen.singers;

final class TrackLoadRunnableC implements Runnable
{
    final Audio29531 activity;
    final AudioItem item;
    final TrackMetadata info;

    TrackLoadRunnableC(final Audio29531 enclosing, final AudioItem ai, final TrackMetadata md)
    {
        this.activity = enclosing;
        this.item = ai;
        this.info = md;
    }
    /**
     * The info is finished and prepared before showDialog(2), so the dialog opens with it. The
     * item's URI is checked against lastBadHtml only after the dialog is shown.
     */
    public final void run()
    {
        this.activity.removeDialog(3);

        this.activity.showTrackMetadata(this.item, this.info);

        Audio29531.resetTrackInfoScrollY(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.hasNewHtml(this.item.getUri());
    }

}
