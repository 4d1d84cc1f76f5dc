/*
 * Connects Audio29530 to the audio player service and aligns the two playlists. On connect it
 * stores the service, refreshes the seek bar and playback UI, and shows the paused state if the
 * player is paused. It then either hands the activity's playlist to a service that has none or
 * adopts the service's playlist when both are the same one. It restores track info and the seek
 * bar when needsSync is set, and finally calls onServiceReady. Disconnect only clears
 * serviceBound.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4 implements ServiceConnection
{
    final Audio29530 activity;

    PlayerServiceConnection4(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
        this.activity.serviceBound = true;

        this.activity.refreshSeekBar();
        Audio29530.refreshPlaybackUi();

        final PlayerState state = this.activity.audioService.getState();

        if (state == PlayerState.Paused)
        {
            this.activity.showPausedState();
        }

        // The audioService test covers getService returning null. onServiceReady below runs
        // whether or not this block does.
        if (null != this.activity.playlist && null != this.activity.audioService)
        {
            final Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // A missing or empty service playlist is filled from the activity's. A non-empty one
            // of the same playlist wins: it replaces the activity's playlist and the adapter's.
            if (null == servicePlaylist || 0 == servicePlaylist.size())
            {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.prepare();
                this.activity.audioService.setAutoResume(Audio29530.currentPlaybackMode());
            }
            else if (this.activity.playlist.isSamePlaylist(servicePlaylist))
            {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.prepare();
                this.activity.audioService.setAutoResume(Audio29530.currentPlaybackMode());

                Audio29530.currentPlaybackMode();

                final PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();

                if (null != adapter)
                    adapter.setPlaylist(servicePlaylist);
            }

            Audio29530.currentPlaybackMode();

            // needsSync is tested only inside this block, so without an activity playlist the
            // track info and seek bar are never restored here.
            if (this.activity.needsSync)
            {
                this.activity.restoreTrackInfo();
                this.activity.restoreSeekBar();
            }
        }

        this.activity.onServiceReady();
    }

    public final void onServiceDisconnected(final ComponentName name)
    {
        // Only the flag is cleared. audioService keeps its reference, so the listeners and
        // runnables that test audioService for null still treat it as present.
        this.activity.serviceBound = false;
    }
}
