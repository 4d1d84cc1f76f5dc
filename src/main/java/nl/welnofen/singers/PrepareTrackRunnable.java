package nl.welnofen.singers;

// Shows the track info dialog for the loaded metadata
final class PrepareTrackRunnable implements Runnable
{
 final Audio29478 audio;
 final AudioItem item;
 final TrackMetadata metadata;

 PrepareTrackRunnable(Audio29478 activity, AudioItem audioItem, TrackMetadata trackMetadata)
 {
     audio = activity;
     item = audioItem;
     metadata = trackMetadata;
 }


 @Override
 public final void run() {
     // Progress dialog 3 is removed before the metadata is applied and dialog 2 is shown;
     // hasNewHtml runs only after showDialog.
     audio.removeDialog(3);
     audio.setTrackInfo(item, metadata);
     audio.scrollY = 0;

     audio.showingTrackInfo = true;
     audio.showDialog(2);
     audio.hasNewHtml(item.getUri());
 }
}
