/*
 * Binds the activity to the audio service. On connect it stores the service, marks it connected,
 * refreshes the seek bar and syncs playlists. A service without a playlist is given the activity's
 * playlist and prepared; if the service already holds the same playlist, the activity and its
 * adapter adopt the service's instance. Disconnecting only clears the connected flag.
 */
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
     // This cast assumes the binder is a ServiceBinder; any other binder throws
     // ClassCastException.
     audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
     audio.serviceConnected = true;
     audio.updateSeekBar();
     Audio29478.flagOnPosition();

     if (audio.audioService.getState() == PlayerState.Paused)
     {
         audio.progressTicker.start();
     }

     // check if the playlist changed
     if (audio.playlist == null || audio.audioService == null)
     {
         // nothing to sync
     }
     else
     {
         Playlist id = audio.audioService.getPlaylist();
         // If the service's playlist is null or empty, the activity's playlist is pushed into the
         // service.
         if (id == null || id.size() == 0)
         {
             audio.audioService.setPlaylist(audio.playlist);
             audio.audioService.prepare();
             audio.audioService.setAutoResume(Audio29478.flagOnCacheEvent());
         }
         else
         {
             if (audio.playlist.isSamePlaylist(id))
             {
                 // Switching to the service's instance makes the activity and the service share
                 // one playlist object.
                 audio.playlist = id;

                 audio.audioService.prepare();
                 audio.audioService.setAutoResume(Audio29478.flagOnCacheEvent());

                 Audio29478.flagOnCacheEvent();
                 PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                 if (adapter != null)
                 {
                     adapter.setPlaylist(id);
                 }
             }
         }

         Audio29478.flagOnCacheEvent();
         // A pending refresh plays track 0 once, and the flag is then cleared so it does not
         // happen again.
         if (audio.needsListRefresh)
         {
             audio.playTrack(0);
             audio.needsListRefresh = false;
         }
     }

     audio.tryStartCacheService();
 }


 @Override
 public final void onServiceDisconnected(ComponentName name) {
     audio.serviceConnected = false;
 }
}
