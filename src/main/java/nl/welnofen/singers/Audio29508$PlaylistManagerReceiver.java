/*
 * Reacts to results from Audio29508_PlaylistManager. A loaded or expanded playlist is taken from
 * the manager's static current playlist and given the repeat and shuffle modes stored in
 * preferences. It then becomes the activity's playlist, is synced to the audio service and is
 * shown in the list. A failed load falls back to expanding from resources, and the spinner started
 * by expandPlaylist is hidden when the expansion ends or fails with ERROR_EXPANDING.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29508$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio29508 activity;

    public Audio29508$PlaylistManagerReceiver(Audio29508 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean serviceMatchesPlayingPlaylist = true;
        String action = intent.getAction();
        if ("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The flag stays true when the service holds no playlist or the same one, and turns
            // false when there is no service or it holds a different playlist, so a true flag
            // below also means audioService is set.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                serviceMatchesPlayingPlaylist = false;
            }
            // Modes are read from preferences before the swap, so the user's stored choices
            // override whatever modes the loaded playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager hands back its result through a static current playlist; if that is
            // null, nothing on screen changes.
            Playlist playlist = Audio29508_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateTrackList(activity.getListView());
                activity.updateModeIndicators();
                // A loaded playlist is written back at once; the expanded branch does not save
                // here, because expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();
                // Only a service that was idle or already on this playlist is switched to it, so
                // playback of another playlist is not replaced.
                if (serviceMatchesPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                activity.updateSeekBar();
                // Restarts the ticker when the service is paused on this playlist, as a Paused
                // state broadcast would.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startProgressTicker();
                }
            }
        } else if ("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved playlist, expandPlaylist builds one from the resource arrays,
            // and its answer comes back here as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                serviceMatchesPlayingPlaylist = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio29508_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateTrackList(activity.getListView());
                activity.updateModeIndicators();
                if (serviceMatchesPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // Runs even when the manager has no current playlist, so the spinner is cleared
            // whatever the result.
            activity.hideRefreshProgress();
        } else if (!"nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("nl.welnofen.singers.Audio29508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING hides the spinner, and other errors leave the screen
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
