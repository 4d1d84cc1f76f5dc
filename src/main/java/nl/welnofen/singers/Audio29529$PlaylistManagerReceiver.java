/*
 * Applies the playlist manager's load, expand and error broadcasts to the audio activity. A loaded
 * or expanded playlist is taken from Audio29529_PlaylistManager's current playlist and replaces
 * the activity's own. It then gets the modes stored in preferences, is synced into the audio
 * service and is shown. A failed load starts an expansion, and its EXPANDED or ERROR_EXPANDING
 * reply hides the progress spinner. PLAYLIST_SAVED is registered in onStart but matches no branch.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29529$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio29529 activity;

    public Audio29529$PlaylistManagerReceiver (Audio29529 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio29529 a29529 = activity;
        final String action = intent.getAction();
        if ("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before mPlaylist is replaced, so the service's playlist is compared with the
            // one this screen showed until now. True only with a service reference whose playlist
            // is null or the same, which is why mAudioService is used unchecked below.
            boolean shouldPlay = false;
            if (a29529.mAudioService != null) {
                Playlist currentPlaylist = a29529.mAudioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.isSamePlaylist(a29529.mPlaylist)) {
                    shouldPlay = true;
                }
            }
            // The user's current shuffle and repeat modes, read from preferences, override
            // whatever the loaded playlist carried.
            RepeatMode repeatMode = a29529.getRepeatMode();
            PlaylistMode playlistMode = a29529.getPlaylistMode();
            // A null result leaves the screen and the service as they were.
            Playlist newPlaylist = Audio29529_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                a29529.mPlaylist = newPlaylist;
                a29529.mPlaylist.setRepeatMode(repeatMode);
                a29529.mPlaylist.setPlaylistMode(playlistMode);
                // syncServicePlaylist runs after mPlaylist is replaced, so its sameAs test sees
                // the new playlist.
                Audio29529.syncServicePlaylist(a29529, a29529.mPlaylist);
                Audio29529.showPlaylist(a29529, a29529.getListView());
                Audio29529.updateIndicators(a29529);
                // Written back so the saved copy carries the modes applied above.
                a29529.savePlaylist();

                if (shouldPlay) {
                    a29529.mAudioService.setPlaylist(a29529.mPlaylist);
                    a29529.mAudioService.prepare();
                }

                // With the seek bar synced, a paused service makes the time blink, as a Paused
                // broadcast would.
                a29529.refreshSeekBar();

                if (a29529.mAudioService != null) {
                    if (a29529.isPlayingPlaylist()) {
                        if (a29529.mAudioService.getState() == PlayerState.Paused) {
                            Audio29529.startProgressBlink(a29529);
                        }
                    }
                }
            }

        } else if ("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist: build one from the track resources; the reply comes back
            // as PLAYLIST_EXPANDED or ERROR.
            a29529.expandPlaylist();

        } else if ("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED except saving, which the expand request already asks
            // the manager for, and the seek bar refresh.
            boolean shouldPlay = false;
            if (a29529.mAudioService != null) {
                Playlist currentPlaylist = a29529.mAudioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.isSamePlaylist(a29529.mPlaylist)) {
                    shouldPlay = true;
                }
            }
            RepeatMode repeatMode = a29529.getRepeatMode();
            PlaylistMode playlistMode = a29529.getPlaylistMode();
            Playlist newPlaylist = Audio29529_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                a29529.mPlaylist = newPlaylist;
                a29529.mPlaylist.setRepeatMode(repeatMode);
                a29529.mPlaylist.setPlaylistMode(playlistMode);
                Audio29529.syncServicePlaylist(a29529, a29529.mPlaylist);
                Audio29529.showPlaylist(a29529, a29529.getListView());
                Audio29529.updateIndicators(a29529);

                if (shouldPlay) {
                    a29529.mAudioService.setPlaylist(a29529.mPlaylist);
                    a29529.mAudioService.prepare();
                }
            }
            // Runs even when no playlist came back, so the spinner started by expandPlaylist ends
            // either way.
            a29529.hideProgressSpinner();
        } else if ("nl.welnofen.singers.Audio29529.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws on a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        a29529.hideProgressSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
