/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static current playlist and given the repeat and shuffle modes stored in
 * preferences. It is then synced to the player service and bound to the list. A failed load starts
 * an expansion, and an expansion error hides the progress spinner.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29515$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio29515 activity;

    public Audio29515$PlaylistManagerReceiver(Audio29515 element) {
        activity = element;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean playingList = false;
        String action = intent.getAction();

        if ("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced. The service counts as playing this
            // list if it has no playlist, or if its playlist matches the one being replaced. Only
            // then is the new playlist handed to the service and prepared below.
            if (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                playingList = true;
            }

            // Modes are read from preferences rather than from the incoming playlist, so the
            // user's last choice overrides whatever the stored playlist carried.
            RepeatMode r = activity.getRepeatMode();
            PlaylistMode m = activity.getPlaylistMode();

            Playlist p = Audio29515_PlaylistManager.getCurrentPlaylist();

            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(r);
                activity.playlist.setPlaylistMode(m);

                Audio29515.syncServicePlaylist(activity, activity.playlist);
                Audio29515.refreshList(activity, activity.getListView());
                Audio29515.updateModeIcons(activity);
                // Only the load branch saves here; the expand request sent by expandPlaylist
                // already asks the manager to save after expanding.
                activity.savePlaylist();

                if (playingList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }

                activity.refreshPlaybackState();

                // A paused service's time blinks.
                if (    activity.audioService != null &&
                        activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    Audio29515.startTimeBlink(activity);
                }
            }
        }
        else if ("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that couldn't be loaded is rebuilt by expansion. The spinner shows until
            // PLAYLIST_EXPANDED arrives, or an ERROR with ERROR_EXPANDING.
            activity.expandPlaylist();
        }
        else if ("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                playingList = true;
            }

            RepeatMode r = activity.getRepeatMode();
            PlaylistMode m = activity.getPlaylistMode();

            Playlist p = Audio29515_PlaylistManager.getCurrentPlaylist();

            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(r);
                activity.playlist.setPlaylistMode(m);

                Audio29515.syncServicePlaylist(activity, activity.playlist);
                Audio29515.refreshList(activity, activity.getListView());
                Audio29515.updateModeIcons(activity);

                if (playingList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }

            // Hides the spinner even when the manager has no current playlist, so a failed
            // expansion doesn't leave it spinning.
            activity.hideProgress();
        }
        else if ("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
        else if ("nl.welnofen.singers.Audio29515.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");

            if (status != null) {
                // valueOf throws for a status string that isn't a PlaylistStatus name. Statuses
                // other than ERROR_EXPANDING are ignored.
                PlaylistStatus s = PlaylistStatus.valueOf(status);

                switch (s) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                }
            }
        }
    }
}
