package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the playlist manager results: a load or expansion replaces the activity's playlist.
 * NOT_LOADED starts an expansion.
 */
public class Audio29477$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio29477 activity;

	public Audio29477$PlaylistManagerReceiver(Audio29477 parentActivity)
	{
		// Remember our parent
		activity = parentActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();

		if ("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			//Refresh only if the player has no playlist or the same playlist
			boolean refreshPlayer = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.
							getPlaylist().isSamePlaylist(activity.playlist));

			//Remember the configuration of the playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getShuffleMode();

			// Get the playlist out of playlist manager
			Playlist loadedPlaylist = Audio29477_PlaylistManager.getPlaylist();

			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;

				// Reconfigure the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Audio29477.syncServicePlaylist(activity, activity.playlist);
				Audio29477.refreshListOf(activity, activity.getListView());
				Audio29477.updateModeIndicators(activity);

				// Saved again right after loading. The expanded branch skips this because the
				// manager saves after expanding.
				activity.savePlaylist();

				if (refreshPlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}

				Audio29477.flagOnPlaying();

				// Update the seek bar and Play/Pause buttons
				activity.updateSeekBar();

				Audio29477.flagOnPosition();

				if (activity.audioService != null && activity.isPlaybackActive() &&
						activity.audioService.getState() == PlayerState.Paused)
				{
					Audio29477.startTimeBlink(activity);
				}

				Audio29477.flagOnCacheEvent();
			}
		}
		else if ("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Do an expansion
			activity.expandPlaylist();
		}
		else if ("nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			//Refresh only if the player has no playlist or the same playlist
			boolean refreshPlayer = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			//Remember the configuration of the playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getShuffleMode();

			// Get the playlist out of playlist manager
			Playlist loadedPlaylist = Audio29477_PlaylistManager.getPlaylist();

			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;

				// Reconfigure the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Audio29477.syncServicePlaylist(activity, activity.playlist);
				Audio29477.refreshListOf(activity, activity.getListView());
				Audio29477.updateModeIndicators(activity);

				if (refreshPlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}

				Audio29477.flagOnCacheEvent();
			}

			// Stop the progress bar
			activity.hideProgressIndicator();
		}
		else if (!"nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "nl.welnofen.singers.Audio29477.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Get the status
			String status = 
					intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws for an unknown status. Only ERROR_EXPANDING stops the spinner.
				PlaylistStatus error = PlaylistStatus.valueOf(status);
				switch (error)
				{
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
