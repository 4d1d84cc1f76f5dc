/*
 * Reacts to the playlist manager's replies on behalf of Audio29530. A loaded or expanded playlist
 * gets the stored shuffle and repeat modes and becomes the activity's playlist. It is then handed
 * to the player service and shown. A missing saved copy triggers an expansion, and an expansion
 * error only clears the progress spinner. Together this forms one chain: requestPlaylistLoad, then
 * either PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED followed by expandPlaylist and PLAYLIST_EXPANDED.
 * The playlist itself never travels in the intent; it is read from the manager's static
 * getCurrentPlaylist.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles Audio29530_PlaylistManager's answers to load, expand and save requests.
 */
public class Audio29530$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The screen that receives the playlist and whose spinner and indicators are updated.
     */
    final Audio29530 activity;

    public Audio29530$PlaylistManagerReceiver(final Audio29530 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // PLAYLIST_SAVED is in the filter onStart registers but matches none of these branches, so
        // a save reply changes nothing.
        if (Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_LOADED.equals(action)
                || Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_EXPANDED.equals(action))
        {
            final boolean loaded = Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_LOADED.equals(action);
            // Read from the manager's static slot, which expandPlaylist and savePlaylist also
            // write; null means nothing came back to show.
            final Playlist newPlaylist = Audio29530_PlaylistManager.getCurrentPlaylist();
            if (null != newPlaylist)
            {
                // The stored modes override those the playlist carries.
                newPlaylist.setRepeatMode(this.activity.getRepeatMode());
                newPlaylist.setPlaylistMode(this.activity.getPlaylistMode());
                // The field is set before syncServicePlaylist, so that method's sameAs check
                // compares the service's playlist with the new playlist rather than the old one.
                this.activity.playlist = newPlaylist;
                this.activity.syncServicePlaylist(newPlaylist);
                this.activity.showPlaylist();
                // The indicators are redrawn from the stored modes the playlist has just been
                // given.
                this.activity.updateIndicators();
                if (loaded)
                {
                    // A loaded playlist is saved again; the manager saves an expanded one itself.
                    this.activity.savePlaylist();
                    this.activity.refreshSeekBar();
                    // The blink restarts only when the service is paused on this very playlist; a
                    // paused foreign playlist leaves the time steady.
                    if (this.activity.isPlaylistActive() && PlayerState.Paused == this.activity.audioService.getState())
                        this.activity.showPausedState();
                }
            }
            // The spinner is hidden even when no playlist came back.
            if (!loaded)
                this.activity.hideProgressSpinner();
        }
        else if (Audio29530_PlaylistManager.BODY_PREFIX_PLAYLIST_NOT_LOADED.equals(action))
        {
            // No saved playlist young enough: the resources are expanded, with the spinner.
            this.activity.expandPlaylist();
        }
        else if (Audio29530_PlaylistManager.BODY_PREFIX_ERROR.equals(action))
        {
            // Only a failed expansion needs handling: it hides the spinner.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio29530_PlaylistManager.EXTRA_PREFIX_STATUS)))
                this.activity.hideProgressSpinner();
        }
    }
}
