package nl.welnofen.singers;

/**
 * Closes dialog 3, applies the loaded info, marks track info as showing, opens dialog 2, then
 * checks the item URI against lastBadHtml.
 */
final class PlaybackStartRunnable implements Runnable {
    final Audio29514 audioActivity;
    final AudioItem item;
    final TrackMetadata info;

    PlaybackStartRunnable(Audio29514 audio29514, AudioItem item, TrackMetadata info) {
        this.audioActivity = audio29514;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        this.audioActivity.setTrackInfo(this.item, this.info);
        Audio29514.resetTrackInfoScrollY(this.audioActivity);
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.showDialog(2);
        this.audioActivity.isNewHtml(this.item.getUri());
    }
}
