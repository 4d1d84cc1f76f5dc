package nl.welnofen.singers;

/**
 * Closes dialog 3, applies the loaded info, marks track info as showing, opens dialog 2, then
 * calls access$4100 with the item key.
 */
final class PlaybackStartRunnable implements Runnable {
    final Audio29514 audioActivity;
    final AudioItem item;
    final TrackMetadata2 info;

    PlaybackStartRunnable(Audio29514 audio29514, AudioItem item, TrackMetadata2 info) {
        this.audioActivity = audio29514;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        Audio29514.access$3200(this.audioActivity, this.item, this.info);
        Audio29514.access$4600(this.audioActivity);
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.showDialog(2);
        Audio29514.access$4100(this.audioActivity, this.item.getKey());
    }
}
