package nl.welnofen.singers;

final class TrackInfoRunnable2 implements Runnable
{
    final Audio29530 activity;
    final AudioItem item;

    TrackInfoRunnable2(final Audio29530 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    /**
     * Shows dialog 2 with only the item's title and description, with every other field blank. Any
     * running load is stopped before the fields are filled.
     */
    public final void run()
    {
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();
        this.activity.stopTrackInfoLoad();

        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        this.activity.prepareTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
