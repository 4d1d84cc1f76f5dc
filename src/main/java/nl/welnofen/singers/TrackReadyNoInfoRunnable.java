/*
 * Closes progress dialog 3 and clears the pending item and the metadata task. It then fills the
 * track info with only the item's title and description, leaving artist, album, year and shoutcast
 * blank, and shows dialog 2.
 */
package nl.welnofen.singers;

// Shows the track info dialog with the item's own title and description only
final class TrackReadyNoInfoRunnable implements Runnable
{
    final Audio29478 audio;
    final AudioItem item;


    TrackReadyNoInfoRunnable(Audio29478 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.metadataTask = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Resetting scrollY makes ScrollToLastRunnable open the new dialog at the top instead of
        // at the previous track's scroll position.
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
