package nl.welnofen.singers;

final class PlaybackStarter implements Runnable {
    final Audio29477 activity;
    final AudioItem item;
    final TrackMetadata2 callback;
    PlaybackStarter(final Audio29477 activity, final AudioItem item, final TrackMetadata2 callback) {
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.updateMetadata(item, callback);
        activity.entriesAreReady();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.startPlaybackCurrent(item.getLocation());
    }
}
