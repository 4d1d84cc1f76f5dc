/*
 * Fills Audio29531's track info fields from the item alone and opens dialog 2 in place of dialog
 * 3, clearing the pending item and info task first.
 */
package nl.welnofen.singers;

final class ItemFailureRunnable implements Runnable
{
    final Audio29531 activity;
    final AudioItem item;

    ItemFailureRunnable(final Audio29531 enclosing, final AudioItem ai)
    {
        this.activity = enclosing;
        this.item = ai;
    }

    /**
     * Shows dialog 2 with only the item's title and description, with every other field blank.
     */
    public final void run()
    {
        this.activity.removeDialog(3);

        Audio29531.clearPendingItem(this.activity);
        Audio29531.clearTrackInfoTask(this.activity);

        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Audio29531.resetTrackInfoScrollY(this.activity);

        // The flag is set here and cleared by OkClickListener or DialogCancelListenerC when the
        // dialog is closed.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
