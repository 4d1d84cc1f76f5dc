package nl.welnofen.singers;

// Shows the track info dialog for the loaded metadata
final class PrepareTrackTask implements Runnable
{
    final Audio29483 audio;
    final AudioItem item;
    final TrackMetadata metadata;

    PrepareTrackTask(Audio29483 activity, AudioItem audioItem, TrackMetadata trackMetadata)
    {
        audio = activity;
        item = audioItem;
        metadata = trackMetadata;
    }


    @Override
    public final void run() {
        // Progress dialog 3 is removed before the metadata is applied and dialog 2 is shown;
        // hasNewHtmlOf runs only after showDialog.
        audio.removeDialog(3);
        Audio29483.fillTrackInfo(audio, item, metadata);
        Audio29483.resetTrackInfoScrollY(audio);

        audio.infoDialogShown = true;
        audio.showDialog(2);
        Audio29483.hasNewHtmlOf(audio, item.getUri());
    }
}
