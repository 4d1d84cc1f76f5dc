/*
 * Bridges the playlist manager's broadcasts to Audio29483: a loaded or expanded playlist is taken
 * from the manager's static holder and shown, a NOT_LOADED answer starts an expansion, and an
 * expansion error stops the refresh spinner. The intent carries nothing used here except its
 * action and, for errors, the status.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. It is registered in onStart and unregistered
 * in onStop.
 */
public class Audio29483$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The activity that the results are applied to.
     */
    final Audio29483 audio;

    public Audio29483$PlaylistManagerReceiver(final Audio29483 activity) {
        super();
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
                "nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The playlist is read from Audio29483_PlaylistManager and not from the intent, so it
            // has to be stored there before the broadcast is sent.
            final Playlist newPlaylist = Audio29483_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                audio.showPlaylist(newPlaylist);
            // Progress is hidden even when no playlist came back.
            if (action.endsWith("PLAYLIST_EXPANDED"))
                audio.hideRefreshProgress();
        }
        else if ("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is expanded from the track arrays and the feed.
            audio.expandPlaylist();
        }
        else if ("nl.welnofen.singers.Audio29483.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING changes anything.
            final String status = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(status))
                audio.hideRefreshProgress();
        }
    }
}
