package nl.welnofen.singers;

// Shows the track info dialog for the loaded metadata
final class PrepareTrackRunnable implements Runnable
{
 final Audio29478 audio;
 final AudioItem item;
 final TrackMetadata2 metadata;

 PrepareTrackRunnable(Audio29478 activity, AudioItem audioItem, TrackMetadata2 trackMetadata)
 {
     audio = activity;
     item = audioItem;
     metadata = trackMetadata;
 }


 @Override
 public final void run() {
     // Progress dialog 3 is removed before the metadata is applied and dialog 2 is shown;
     // access$4100 runs only after showDialog.
     audio.removeDialog(3);
     Audio29478.access$3200(audio, item, metadata);
     Audio29478.access$4600(audio);

     audio.showingTrackInfo = true;
     audio.showDialog(2);
     Audio29478.access$4100(audio, item.getKey());
 }
}
