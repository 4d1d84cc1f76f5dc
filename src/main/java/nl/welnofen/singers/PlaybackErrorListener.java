package nl.welnofen.singers;

// Receives the result of loading a track's metadata
final class PlaybackErrorListener implements TrackLoadListener
{
 final Audio29478 audio;
 final AudioItem item;


 PlaybackErrorListener(Audio29478 activity, AudioItem audioItem)
 {
     audio = activity;
     item = audioItem;
 }


 @Override
 public final void onError(String error, int code) {
     String out = "onError: " + code + " for: " + error;
     switch (code)
     {
         // Codes -3 and -1 keep the error text in lastBad7Html; every other code is ignored.
         case -3:
         case -1:
             audio.lastBad7Html = error;
             break;
         default:
             break;
     }
 }


 @Override
 public final void onLoaded(TrackMetadata status) {
     // The item from construction is passed along with the result.
     audio.postTrackInfo(item, status);
 }
}
