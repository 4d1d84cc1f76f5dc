/*
 * Reacts to the playlist manager's broadcasts by matching each action against one shared prefix.
 * Loaded and expanded playlists both go through adoptPlaylist, which reads the manager's static
 * current playlist rather than anything in the intent. A failed load calls expandPlaylist, and the
 * expanded or expansion-error broadcast then hides the refresh progress.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlists that the playlist manager loads or expands to the screen, and keeps the
 * service's playlist in step.
 */
public class Audio29513$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Prefix shared by all four actions; each action is this prefix plus a suffix, such as
     * BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "nl.welnofen.singers.Audio29513.PlaylistManager.broadcast.";

    final Audio29513 activity;

    public Audio29513$PlaylistManagerReceiver(Audio29513 audio)
    {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ((BROADCAST + "PLAYLIST_LOADED").equals(action))
        {
            // When the manager holds no playlist, nothing further runs for this broadcast.
            if (adoptPlaylist()) {
                // The loaded list is saved again through the manager after being applied.
                activity.savePlaylist();
                activity.updateSeekBar();
                // The paused look is applied again only when the service is paused on this
                // screen's playlist.
                if (activity.isPlaylistActive() && activity.audioService.isPaused()) {
                    Audio29513.refreshPauseState(activity);
                }
            }
        }
        else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
        {
            // No saved copy, or one older than asked for: the playlist is expanded anew.
            activity.expandPlaylist();
        }
        else if ((BROADCAST + "PLAYLIST_EXPANDED").equals(action))
        {
            adoptPlaylist();
            activity.hideRefreshProgress();
        }
        else if ((BROADCAST + "ERROR").equals(action) && PlaylistStatus.ERROR_EXPANDING.name()
                .equals(intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS")))
        {
            activity.hideRefreshProgress();
        }
    }

    /**
     * Takes the manager's playlist with the stored modes over its own and shows it. The service
     * gets it when it holds no playlist or the screen's previous one. False when the manager
     * published none.
     */
    private boolean adoptPlaylist()
    {
        Playlist newPlaylist = Audio29513_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist == null) {
            return false;
        }
        // Worked out before activity.playlist is replaced.
        boolean handOver = activity.audioService != null && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
        // The screen's modes replace whatever modes the loaded list carries.
        newPlaylist.setRepeatMode(activity.getRepeatMode());
        newPlaylist.setPlaylistMode(activity.getPlaylistMode());
        activity.playlist = newPlaylist;
        activity.syncServicePlaylist(newPlaylist);
        activity.refreshList();
        activity.updateModeIndicators();
        if (handOver) {
            activity.audioService.setPlaylist(newPlaylist);
            // prepare is called only after setPlaylist, so it works on the new list.
            activity.audioService.prepare();
        }
        return true;
    }
}
