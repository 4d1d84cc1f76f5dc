package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for audio player service connection;
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio29483 owner;

    /**
     * Holds the activity whose service and playlist fields this connection writes.
     */
    PlayerServiceConnection(Audio29483 owner) {
        this.owner = owner;
    }

    //called, when the player has been bound
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder; a binder of any other type throws ClassCastException
        // here.
        this.owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        // The bound flag is set before onAudioServiceConnected, so that callback already sees the
        // service as bound.
        this.owner.audioServiceBound = true;
        this.owner.onAudioServiceConnected();
        Audio29483.flagOnPosition();

        PlayerState state = this.owner.audioService.getState();

        // Only the Paused state runs startTimeBlink; every other state goes straight on.
        if(state == PlayerState.Paused) {
            Audio29483.startTimeBlink(this.owner);
        }

        if(this.owner.playlist != null && this.owner.audioService != null) {
            //hand our playlist to the service, if it has no tracks;
            //otherwise adopt the service's playlist, if it matches ours
            Playlist initList = this.owner.audioService.getPlaylist();
            // A null or empty service playlist is replaced by ours. A non-empty one that does not
            // match ours is left alone, and our own is kept.
            if(initList == null || initList.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.setAutoResume(Audio29483.flagOnCacheEvent());
            }
            else if(this.owner.playlist.isSamePlaylist(initList)) {
                // From here the activity and the service hold the same Playlist object, so the
                // adapter is pointed at it as well.
                this.owner.playlist = initList;

                this.owner.audioService.prepare();
                this.owner.audioService.setAutoResume(Audio29483.flagOnCacheEvent());
                Audio29483.flagOnCacheEvent();

                //let the list show the adopted playlist
                Playlist listRef = this.owner.playlist;
                PlaylistAdapter adapt = (PlaylistAdapter) this.owner.getListAdapter();
                if(adapt != null) {
                    adapt.setPlaylist(listRef);
                }
            }
            Audio29483.flagOnCacheEvent();

            // Restoring runs only when a playlist exists, and after the hand-over above.
            if(this.owner.restoreOnConnect) {
                Audio29483.playFirstTrack(this.owner);
                Audio29483.clearInitialSelectionPending(this.owner);
            }
        }

        // This runs on every connect, even without a playlist.
        this.owner.tryStartCacheService();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.owner.audioServiceBound = false;
    }
}
