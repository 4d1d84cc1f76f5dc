package nl.welnofen.singers;

/**
 * A Runnable to show the track info dialog without fetched details;
 */
final class TrackInfoTask implements Runnable {
    final Audio29483 audio;
    final AudioItem item;

    TrackInfoTask(Audio29483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it never stays open behind dialog 2.
        this.audio.removeDialog(3);
        Audio29483.clearPendingItem(this.audio);

        Audio29483.clearTrackInfoTask(this.audio);
        // Only title and location come from the item; every other field is blanked, because no
        // metadata was fetched.
        this.audio.infoTitle = this.item.getTitle();
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.getUri();

        Audio29483.resetTrackInfoScrollY(this.audio);

        //allow dialog to be removed and shown
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);
    }
}
