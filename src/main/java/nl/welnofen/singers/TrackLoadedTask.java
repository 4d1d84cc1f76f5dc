package nl.welnofen.singers;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * always empty here.
 */
final class TrackLoadedTask implements Runnable {

    TrackLoadedTask(Audio29508 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio29508.clearPendingItem(audio);
        Audio29508.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio29508.resetTrackInfoScrollY(audio);
        // The flag is set before showDialog, and the dialog listeners clear it again.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio29508 audio;
    final AudioItem item;
}
