/*
 * Applies the playlist manager service's results to the audio activity. A loaded or expanded
 * playlist, taken from the manager's static current playlist, replaces the activity's playlist,
 * takes on the repeat and shuffle modes kept in preferences, is handed to the audio service and is
 * redrawn in the list; a load that found nothing triggers an expansion instead. Expansion results
 * and expansion errors both hide the refresh progress indicator the activity shows while
 * expanding.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29478$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio29478 audio;

    public Audio29478$PlaylistManagerReceiver(final Audio29478 activity) {
        super();
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the activity's playlist is replaced: true when the service is bound
            // and either has no playlist or is on the activity's old one, in which case the new
            // playlist is given to it below.
            boolean playing = audio.audioService != null && (audio.audioService.getPlaylist() == null ||
                    audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
            // Read from preferences first so the incoming playlist takes the user's current modes
            // rather than those it was saved or built with.
            final RepeatMode repeatMode = audio.getRepeatMode();
            final PlaylistMode playlistMode = audio.getPlaylistMode();
            final Playlist newPlaylist = Audio29478_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                audio.playlist = newPlaylist;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist may already hand the new playlist to the service while
                // keeping its current track; the later setPlaylist runs only when playing was
                // true.
                audio.syncServicePlaylist(audio.playlist);
                // Refresh the main display on the Activity
                audio.refreshList(audio.getListView());
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());
                // Only a loaded playlist is saved here; expansion requests carry
                // SAVE_AFTER_EXPANDING instead.
                audio.savePlaylist();
                if (playing) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.prepare();
                }
                audio.updateSeekBar();
                // After a load into a paused player, the time blinks.
                if (audio.audioService != null && audio.isPlayingFromPlaylist() && 
                        audio.audioService.getState() == PlayerState.Paused) {
                    if (audio.progressTicker != null)
                        audio.progressTicker.start();
                }
            }
        }
        else if ("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was loaded, so the activity asks the manager to build the playlist
            // from the resource arrays; that answer comes back as PLAYLIST_EXPANDED or ERROR.
            audio.expandPlaylist();
        }
        else if ("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = audio.audioService != null && (audio.audioService.getPlaylist() == null ||
                    audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
            final RepeatMode repeatMode = audio.getRepeatMode();
            final PlaylistMode playlistMode = audio.getPlaylistMode();
            final Playlist newPlaylist = Audio29478_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                audio.playlist = newPlaylist;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(playlistMode);
                audio.syncServicePlaylist(audio.playlist);
                // Refresh the main display on the Activity
                audio.refreshList(audio.getListView());
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());
                if (playing) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.prepare();
                }
            }
            // Runs even when the manager had no playlist, so the indicator is taken down after
            // every expansion answer.
            audio.hideRefreshProgress();
        }
        else if ("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("nl.welnofen.singers.Audio29478.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusText = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws if the status names no PlaylistStatus constant; only
                // ERROR_EXPANDING changes anything, by ending the refresh progress.
                final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        audio.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
