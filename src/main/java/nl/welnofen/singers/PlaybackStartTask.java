/*
 * Replaces dialog 3 with dialog 2. It fills and refreshes the host's track info from the given
 * item and metadata, sets showingTrackInfo, and then starts loading the item's URI.
 */
package nl.welnofen.singers;

final class PlaybackStartTask implements Runnable {

    PlaybackStartTask(Audio29513 host, AudioItem audioItem, TrackMetadata metadata)
    {
        audio = host;
        item = audioItem;
        this.metadata = metadata;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio29513.fillTrackInfo(audio, item, metadata);
        Audio29513.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio29513.startTrackLoad(audio, item.getUri());
    }

    final AudioItem item;
    final TrackMetadata metadata;
    final Audio29513 audio;
}
