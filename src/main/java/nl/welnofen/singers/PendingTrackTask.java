package nl.welnofen.singers;

/**
 * A Runnable to show the track info dialog for a loaded track;
 */
final class PendingTrackTask implements Runnable {
    final Audio29487 audio;
    final AudioItem item;
    final TrackMetadata result;

    PendingTrackTask(Audio29487 audio, AudioItem item, TrackMetadata result) {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The fields are filled from the loaded result before the scroll offset is reset and
        // before the dialog is requested.
        Audio29487.fillTrackInfo(this.audio, this.item, this.result);

        Audio29487.resetTrackInfoScrollY(this.audio);
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);

        // hasNewHtmlOf gets the item key only after dialog 2 has been requested.
        Audio29487.hasNewHtmlOf(this.audio, this.item.getUri());
    }
}
