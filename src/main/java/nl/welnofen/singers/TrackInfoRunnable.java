package nl.welnofen.singers;

/**
 * Shows the info dialog with only title and description from the item and every other field blank.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio29514 audioActivity;
    final AudioItem item;

    TrackInfoRunnable(Audio29514 audio29514, AudioItem audioItem) {
        this.audioActivity = audio29514;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 closes first; the pending item and task are cleared before the fields are written.
        this.audioActivity.removeDialog(3);
        Audio29514.clearPendingItem(this.audioActivity);
        Audio29514.clearTrackInfoTask(this.audioActivity);
        this.audioActivity.trackInfoTitle = this.item.getTitle();
        this.audioActivity.trackInfoArtist = "";
        this.audioActivity.trackInfoAlbum = "";
        this.audioActivity.trackInfoYear = "";
        this.audioActivity.trackInfoShoutcast = "";
        this.audioActivity.trackInfoDescription = this.item.getDescription();
        Audio29514.resetTrackInfoScrollY(this.audioActivity);
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.showDialog(2);
    }
}
