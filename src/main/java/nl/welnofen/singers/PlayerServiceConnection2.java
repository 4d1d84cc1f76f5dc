/*
 * Links Audio29514 to the audio service. On connect it stores the service, updates the seek bar
 * and starts the time blink if playback is paused. It then matches the playlists: a missing or
 * empty service playlist receives the activity's list, while a matching one replaces the
 * activity's copy and the adapter's list. Next it may play the first track, and then it tries to
 * start the cache service. Disconnect only clears serviceConnected.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio29514 audioActivity;

    PlayerServiceConnection2(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.audioActivity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.audioActivity.serviceConnected = true;
        this.audioActivity.updateSeekBar();
        Audio29514.flagOnPosition();
        // The blink starts only in the Paused state.
        if (this.audioActivity.audioService.getState() == PlayerState.Paused) {
            this.audioActivity.startTimeBlink();
        }
        if (!(this.audioActivity.playlist == null || this.audioActivity.audioService == null)) {
            Playlist playbackList = this.audioActivity.audioService.getPlaylist();
            // A null or empty service playlist takes the activity's playlist and is prepared.
            // setAutoResume receives whatever flagOnCacheEvent returns.
            if (playbackList == null || playbackList.size() == 0) {
                this.audioActivity.audioService.setPlaylist(this.audioActivity.playlist);
                this.audioActivity.audioService.prepare();
                this.audioActivity.audioService.setAutoResume(Audio29514.flagOnCacheEvent());
            } else if (this.audioActivity.playlist.isSamePlaylist(playbackList)) {
                this.audioActivity.playlist = playbackList;
                this.audioActivity.audioService.prepare();
                this.audioActivity.audioService.setAutoResume(Audio29514.flagOnCacheEvent());
                Audio29514.flagOnCacheEvent();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audioActivity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playbackList);
                }
            }
            Audio29514.flagOnCacheEvent();
            // needsListRefresh starts the first track, then clearInitialSelectionPending runs.
            if (this.audioActivity.needsListRefresh) {
                this.audioActivity.playTrackAt(0);
                Audio29514.clearInitialSelectionPending(this.audioActivity);
            }
        }
        // Runs on every connect, even when the activity has no playlist.
        this.audioActivity.tryStartCacheService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audioActivity.serviceConnected = false;
    }
}
