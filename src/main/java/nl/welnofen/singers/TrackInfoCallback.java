package nl.welnofen.singers;

// Shows the received track info in a dialog window
final class TrackInfoCallback implements TrackInfoListener
{
 final Audio29478 audio;
 final AudioItem item;


 TrackInfoCallback(Audio29478 activity, AudioItem audioItem)
 {
     audio = activity;
     item = audioItem;
 }


 @Override
 public final void onResult(TrackMetadata track) {
     audio.removeDialog(3);
     audio.pendingItem = null;

     audio.trackInfoTitle = item.getTitle();
     // A null track leaves artist, album and year blank; title and description always come from the
     // item.
     if (track != null)
     {
         audio.trackInfoArtist = track.getArtist();
         audio.trackInfoAlbum = track.getAlbum();
         audio.trackInfoYear = track.getYear();
     }
     else
     {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
     }
     // Shoutcast is always blank on this path.
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.getDescription();

     audio.scrollY = 0;
     // The flag is set before showDialog(2); the dismiss listeners clear it.
     audio.showingTrackInfo = true;
     audio.metadataTask = null;
     audio.showDialog(2);
 }

}
