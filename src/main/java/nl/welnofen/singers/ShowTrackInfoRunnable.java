/*
 * Carries the host, item and metadata to whatever thread runs it and does the whole switch there
 * in one pass. Dialog 3 is removed first, then the fields are filled and the scroll is reset, and
 * dialog 2 is shown last.
 */
package nl.welnofen.singers;

/**
 * Switches the track-info UI from dialog 3 to dialog 2 for item, filled from the live stream's
 * status passed in.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio29508 host, AudioItem audioItem, TrackMetadata stats)
    {
        audio = host;
        item = audioItem;
        metadata = stats;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.fillTrackInfo(item, metadata);
        Audio29508.resetTrackInfoScrollY(audio);
        // Set before showDialog(2); the dialog's listeners clear it again.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio29508 audio;
    final AudioItem item;
    final TrackMetadata metadata;
}
