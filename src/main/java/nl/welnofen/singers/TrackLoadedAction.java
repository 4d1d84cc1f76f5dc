/*
 * Replaces dialog 3 with dialog 2 on an Audio29513 host, calling resetTrackInfo and
 * clearTrackInfoState before it fills the fields.
 */
package nl.welnofen.singers;

/**
 * Shows dialog 2 with only the item's title and description. All other info fields are always
 * empty.
 */
final class TrackLoadedAction implements Runnable {

    TrackLoadedAction(Audio29513 host, AudioItem audioItem)
    {
        audio = host;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio29513.resetTrackInfo(audio);
        Audio29513.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // refreshTrackInfoView runs only after every field is assigned, and showingTrackInfo is
        // raised before showDialog(2).
        Audio29513.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio29513 audio;
    final AudioItem item;
}
