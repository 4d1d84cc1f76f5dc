package nl.welnofen.singers;

/**
 * Closes dialog 3, applies the loaded info, marks track info as showing, opens dialog 2, then
 * calls isNewHtml with the item URI.
 */
final class AltPlaybackStartRunnable implements Runnable {
    final Audio29515 audioActivity;
    final AudioItem item;
    final TrackMetadata info;

    AltPlaybackStartRunnable(Audio29515 audio29515, AudioItem audioItem, TrackMetadata trackMetadata2) {
        this.audioActivity = audio29515;
        this.item = audioItem;
        this.info = trackMetadata2;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        Audio29515.fillTrackInfo(this.audioActivity, this.item, this.info);
        Audio29515.resetInfoScroll(this.audioActivity);
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.showDialog(2);
        Audio29515.isNewHtml(this.audioActivity, this.item.getUri());
    }
}
