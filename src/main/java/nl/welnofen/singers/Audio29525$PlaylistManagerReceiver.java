/*
 * Applies results from Audio29525_PlaylistManager to the Audio29525 screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the repeat and shuffle modes
 * stored in preferences, synced to the audio service and shown in the list. A failed load starts
 * an expansion from the track resources, and an expansion error only clears the refresh progress.
 * The activity registers the receiver in onStart and removes it in onStop.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29525$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio29525 activity;

    public Audio29525$PlaylistManagerReceiver(Audio29525 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Audio29525 activity = this.activity;
        // Computed before the activity's playlist is replaced, so it compares the service's list
        // with the old one: true when a service is bound and it either holds no playlist or holds
        // this screen's playlist. Only then is the service given the new list and prepared.
        boolean resetTrackList = (activity.audioService != null) &&
                ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                
        if ("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio29525_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                // Modes come from preferences, so a playlist read from file does not override the
                // shuffle and repeat choice already stored.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.updatePlaylistView(activity.getListView());

                activity.updateModeIndicators();
                
                // Only this branch saves; the expand request already asks the manager to save
                // after expanding.
                activity.savePlaylistToFile();
                if (resetTrackList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                
                activity.updateSeekBar();
                // A paused service that plays this playlist gets its loading indicator started
                // again after the list is rebuilt.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startLoadingIndicator();
                }
            }
        } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio29525_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.updatePlaylistView(activity.getListView());

                activity.updateModeIndicators();
                
                if (resetTrackList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // Runs even when the manager has no current playlist, so the spinner does not stay up
            // after an expansion broadcast.
            activity.hideRefreshProgress();
        } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("nl.welnofen.singers.Audio29525.PlaylistManager.broadcast.ERROR".equals(action)) {
            String temp = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
            if (temp != null) {
                // valueOf throws IllegalArgumentException for an unknown status name; statuses
                // other than ERROR_EXPANDING change nothing.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(temp);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
