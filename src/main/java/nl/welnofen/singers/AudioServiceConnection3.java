/*
 * Connects the Audio29508 screen to the AudioService and keeps both on one playlist. On connect it
 * stores the service on the host, sets the bound flag, refreshes the seek bar, starts the progress
 * ticker if paused, reconciles the playlists and then tries to start the cache service. On
 * disconnect only the flag drops, so a non-null audioService on the host does not prove a live
 * binding.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio29508's connection to AudioService: the service and this screen share one playlist, and
 * the cache service is bound once the player is there.
 */
final class AudioServiceConnection3 implements ServiceConnection {

    /**
     * Every field this class reads or writes lives on the host passed here.
     */
    AudioServiceConnection3(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder holding an AudioService, or the cast throws.
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        if (audio.audioService.getState() == PlayerState.Paused)
        {
            audio.startProgressTicker();
        }
        // Without a screen playlist the service keeps what it has, and neither prepare nor
        // setAutoResume is called.
        if (audio.playlist != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // A non-empty service playlist is adopted only if it is this playlist; any other one
            // is left playing. An empty or missing one is replaced by ours.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (audio.playlist.isSamePlaylist(servicePlaylist))
                {
                    // After this the screen and the service hold one Playlist object, so a change
                    // made through either is seen by the other.
                    audio.playlist = servicePlaylist;
                    audio.audioService.prepare();
                    audio.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else
            {
                // Example: a service playlist of size 0 takes this branch, so the screen's list is
                // pushed to the service and prepared.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.prepare();
                audio.audioService.setAutoResume(false);
            }
        }
        // Runs whether or not a playlist exists yet.
        audio.tryStartCacheService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceBound = false;
    }

    final Audio29508 audio;
}
