/*
 * Closes progress dialog 3 and clears the pending item and the track info task. It then fills the
 * track info with only the item's title and description, leaving the other fields blank, and shows
 * dialog 2.
 */
package nl.welnofen.singers;

// Shows the track info dialog with the item's own title and description only
final class TrackReadyRunnable implements Runnable
{
    final Audio29477 audio;
    final AudioItem item;


    TrackReadyRunnable(Audio29477 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio29477.clearPendingItem(audio);
        Audio29477.clearTrackInfoTask(audio);

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // The scroll state is reset before showDialog(2), so it is already in place when
        // ScrollToLastTask reads trackInfoScrollY.
        Audio29477.resetTrackInfoScrollY(audio);

        // The flag is set before the dialog opens, and the dismiss listeners clear it again when
        // the dialog is cancelled or clicked.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
