package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes the bound playback service and brings the activity's playlist and the service's playlist
 * into agreement.
 */
final class PlaybackServiceConnection implements ServiceConnection {

    PlaybackServiceConnection(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder holding an AudioService, or these casts throw
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.isBound = true;

        audio.updateSeekBar();

        Audio29513.refreshProgress();

        // Only a service in the Paused state triggers refreshPauseState.
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio29513.refreshPauseState(audio);
        }

        if (audio.playlist != null && audio.audioService != null)
        {
            Playlist livePlaylist = audio.audioService.getPlaylist();

            // A non-empty service playlist is taken over only if isSamePlaylist allows it. If it
            // refuses, neither side changes. A null or empty service playlist is replaced by this
            // one.
            if (livePlaylist != null && livePlaylist.size() != 0)
            {
                // take over the playlist the service already holds
                if (audio.playlist.isSamePlaylist(livePlaylist))
                {
                    audio.playlist = livePlaylist;
                    audio.audioService.prepare();
                    audio.audioService.setAutoResume(Audio29513.getCurrentTrackIndex());
                    Audio29513.getCurrentTrackIndex();

                    // The adapter is switched to the adopted playlist so the list shows the
                    // service's tracks.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(livePlaylist);
                    }
                }
            }
            else
            {
                // the service has no tracks: hand it this playlist
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.prepare();
                audio.audioService.setAutoResume(Audio29513.getCurrentTrackIndex());
            }

            Audio29513.getCurrentTrackIndex();
            // Restore runs only when needsListRestore is set, and only when a playlist exists.
            if (audio.needsListRestore)
            {
                Audio29513.restoreListState(audio);
                Audio29513.restorePlayback(audio);
            }
        }

        // Views are updated on every connect, even when there is no playlist.
        Audio29513.updateAllViews(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared. audioService keeps its last reference.
        audio.isBound = false;
    }

    final Audio29513 audio;
}
