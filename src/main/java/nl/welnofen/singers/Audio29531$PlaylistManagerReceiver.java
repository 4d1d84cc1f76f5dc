/*
 * Applies the results broadcast by the playlist manager service, which the activity listens for
 * only between onStart and onStop. The playlist itself does not travel in the intent: it is read
 * from the manager's static getPlaylist slot. Load and expand results both take that list, reapply
 * the stored repeat and shuffle modes, attach it to the service and redraw the list; a load also
 * saves it back, and an expansion result clears the progress spinner. A failed load falls back to
 * expanding from resources, and an expansion error hides the spinner.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the results of the playlist manager.
 */
public class Audio29531$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio29531 activity;
    
    public Audio29531$PlaylistManagerReceiver(final Audio29531 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Hand the new list to the service only if it plays our list or none.
            boolean trackPositionValid = 
                    !(activity.audioService == null || 
                      activity.audioService.getPlaylist() != null && 
                      !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // The modes are read before the field is replaced; both getters prefer the stored
            // preferences and fall back to the current playlist only when none can be read.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            
            // A null result leaves the current list, list view and service as they were.
            Playlist newPlaylist = Audio29531_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // The activity's playlist field already is the new list here; attachPlaylist keeps
                // the service's current track selected and passes the list on, unless the service
                // is busy with a different list.
                Audio29531.attachPlaylist(activity, 
                                      activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                activity.refreshModeIndicators();
                
                // Saving right after loading writes the list back with the modes just applied.
                activity.savePlaylist();
                
                // trackPositionValid was computed against the old list, before the field was
                // replaced.
                if (trackPositionValid) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                
                activity.refreshSeekBar();
                // Blink in Paused state.
                if (activity.audioService != null && 
                     activity.isPlaylistActive() && 
                     activity.audioService.getState() == PlayerState.Paused) {
                    // Paused playback starts the blink of the current time.
                    activity.startTimeBlink();
                }
            }
        }
        else if ("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list was usable, so the list is rebuilt from the track resources;
            // expandPlaylist starts the spinner that the EXPANDED and ERROR branches below hide.
            activity.expandPlaylist();
        }
        else if ("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean trackPositionValid = 
                    !(activity.audioService == null || 
                      activity.audioService.getPlaylist() != null && 
                      !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            
            Playlist newPlaylist = Audio29531_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Audio29531.attachPlaylist(activity, 
                                      activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                activity.refreshModeIndicators();
                
                if (trackPositionValid) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // Runs even when no list came back, so the spinner started by expandPlaylist does not
            // stay on after an expansion result.
            activity.hideProgressIndicator();
        }
        else if ("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if ("nl.welnofen.singers.Audio29531.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stateName = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
            if (stateName != null) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; a
                // missing extra skips the switch.
                PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                switch (status) {
                    // Only an expansion error hides the spinner; any other status leaves the
                    // display as it is.
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
