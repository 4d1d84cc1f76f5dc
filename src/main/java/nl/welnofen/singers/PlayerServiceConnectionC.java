/*
 * Connects Audio29531 to the audio player service and aligns the two playlists. On connect it
 * stores the service, refreshes the seek bar, calls flagOnPosition, and starts the time blink if
 * the player is paused. An empty service receives the activity's playlist, while a matching
 * non-empty one replaces the activity's and the adapter's. When needsSync is set, track 0 is
 * played and the initial selection is cleared. tryStartCacheService is always called last.
 * Disconnect only clears serviceBound.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionC implements ServiceConnection
{
    final Audio29531 activity;

    PlayerServiceConnectionC(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
        this.activity.serviceBound = true;

        this.activity.refreshSeekBar();
        Audio29531.flagOnPosition();

        final PlayerState state = this.activity.audioService.getState();

        if (state == PlayerState.Paused)
        {
            this.activity.startTimeBlink();
        }

        // The audioService test covers getService returning null; tryStartCacheService still runs
        // when this block is skipped.
        if (null != this.activity.playlist && null != this.activity.audioService)
        {
            final Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // A missing or empty service playlist is filled from the activity's. A non-empty one
            // of the same playlist wins: it replaces the activity's playlist and the adapter's.
            if (null == servicePlaylist || 0 == servicePlaylist.size())
            {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.prepare();
                this.activity.audioService.setAutoResume(Audio29531.flagOnCacheEvent());
            }
            else if (this.activity.playlist.isSamePlaylist(servicePlaylist))
            {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.prepare();
                this.activity.audioService.setAutoResume(Audio29531.flagOnCacheEvent());

                Audio29531.flagOnCacheEvent();

                final PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();

                if (null != adapter)
                    adapter.setPlaylist(servicePlaylist);
            }

            Audio29531.flagOnCacheEvent();

            // The first track plays only when needsSync is set and a playlist
            // exists.
            if (this.activity.needsSync)
            {
                // This runs after the playlist steps whichever branch was taken, including when
                // the playlists differed and neither was changed. It runs only when an activity
                // playlist exists.
                this.activity.playTrackAt(0);
                Audio29531.clearInitialSelectionPending(this.activity);
            }
        }

        // Called after every connect, with or without a playlist, and after any first-track
        // playback above.
        this.activity.tryStartCacheService();
    }

    public final void onServiceDisconnected(final ComponentName name)
    {
        // Only the flag is cleared. audioService still holds the old reference, so the null checks
        // elsewhere keep passing.
        this.activity.serviceBound = false;
    }
}
