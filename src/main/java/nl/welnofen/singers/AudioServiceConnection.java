/*
 * Finishes binding to the audio service. It stores the service, refreshes the seek bar, starts the
 * time blink while the service is paused, and reconciles playlists. If the service holds a
 * non-empty playlist that isSamePlaylist matches, the activity and its list adapter switch to the
 * service's copy. If the service's playlist is null or empty, the activity's playlist is pushed to
 * it instead. A pending initial selection plays the first track and is then cleared, and the cache
 * service is tried last, after all this wiring.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio29477 activity;

    AudioServiceConnection(Audio29477 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio29477.flagOnPosition();
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio29477.startTimeBlink(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            final Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                // A non-empty service playlist that does not match is left alone, and the activity
                // keeps its own list.
                if (activity.playlist.isSamePlaylist(audioServicePlaylist)) {
                    activity.playlist = audioServicePlaylist;
                    activity.audioService.prepare();
                    activity.audioService.setAutoResume(Audio29477.flagOnCacheEvent());
                    Audio29477.flagOnCacheEvent();
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
            }
            else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepare();
                activity.audioService.setAutoResume(Audio29477.flagOnCacheEvent());
            }
            Audio29477.flagOnCacheEvent();
            if (activity.initialSelectionPending) {
                Audio29477.playFirstTrack(activity);
                Audio29477.clearInitialSelectionPending(activity);
            }
        }
        activity.tryStartCacheService();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.serviceConnected = false;
    }
}
