package nl.welnofen.singers;

/**
 * A Runnable to show the track info dialog for a loaded track;
 */
final class PendingTrackTask implements Runnable {
    final Audio29487 audio;
    final AudioItem item;
    final TrackMetadata2 result;

    PendingTrackTask(Audio29487 audio, AudioItem item, TrackMetadata2 result) {
        this.audio = audio;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // access$3200 runs with the loaded result before access$4600 and before the dialog is
        // requested.
        Audio29487.access$3200(this.audio, this.item, this.result);

        Audio29487.access$4600(this.audio);
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);

        // access$4100 gets the item key only after dialog 2 has been requested.
        Audio29487.access$4100(this.audio, this.item.getKey());
    }
}
