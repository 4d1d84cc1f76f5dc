package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the audio service
final class AudioServiceConnection2 implements ServiceConnection
{
 final Audio29478 audio;

 AudioServiceConnection2(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onServiceConnected(ComponentName name, IBinder binder)
 {
     // The binder must be a ServiceBinder, or this cast throws.
     audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
     audio.audioConnected = true;
     audio.updateSeekBar();
     Audio29478.access$4000();

     if (audio.audioService.getState() == PlayerState.Paused)
     {
         Audio29478.access$6800(audio);
     }

     // check if the playlist changed
     if (audio.playlist == null || audio.audioService == null)
     {
         // nothing to sync
     }
     else
     {
         Playlist id = audio.audioService.getPlaylist();
         // A service with no playlist or an empty one takes this activity's playlist.
         if (id == null || id.size() == 0)
         {
             audio.audioService.setPlaylist(audio.playlist);
             audio.audioService.refresh();
             audio.audioService.selectItem(Audio29478.access$4800());
         }
         else
         {
             // Otherwise the service's playlist wins, and the adapter is switched to it.
             if (audio.playlist.hasChanged(id))
             {
                 audio.playlist = id;

                 audio.audioService.refresh();
                 audio.audioService.selectItem(Audio29478.access$4800());

                 Audio29478.access$4800();
                 PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                 if (adapter != null)
                 {
                     adapter.setPlaylist(id);
                 }
             }
         }

         Audio29478.access$4800();
         // Initial selection runs only while initialSelectionPending is set.
         if (audio.initialSelectionPending)
         {
             Audio29478.access$7600(audio);
             Audio29478.access$7700(audio);
         }
     }

     Audio29478.access$7100(audio);
 }


 @Override
 public final void onServiceDisconnected(ComponentName name) {
     // Only the flag is cleared; audioService keeps the old reference.
     audio.audioConnected = false;
 }
}
