/*
 * Installs the playlists that the playlist manager service loads or expands, and tracks that
 * service's progress for the activity. On PLAYLIST_LOADED and PLAYLIST_EXPANDED it takes the
 * manager's current playlist, applies the stored repeat and shuffle modes, hands the list to the
 * audio service, and refreshes the list and the indicators. LOADED also saves the list and
 * restarts the time blink while the service is paused. PLAYLIST_NOT_LOADED falls back to expanding
 * the list from resources. EXPANDED, and an ERROR whose status is ERROR_EXPANDING, hide the
 * action-bar spinner.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29519$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio29519 activity;

	public Audio29519$PlaylistManagerReceiver(Audio29519 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is worked out before activity.playlist is replaced, so it compares the
			// service's list with the old one. It is true when the service has no list or plays
			// this one. It stays false when there is no service, which keeps the guarded
			// setPlaylist call from reaching a null service.
			boolean audioServiceTrackInPlaylist = false;
			if (activity.audioService != null) {
				audioServiceTrackInPlaylist = (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			}
			// The modes are read before the swap; they come from shared preferences, so the user's
			// last choice carries over to the new list.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newList = Audio29519_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// The list is attached before refreshList runs, so the service's current index and
				// state are copied onto the new list before its rows are drawn.
				activity.attachToService(activity.playlist);
				activity.refreshList(activity.getListView());
				PlaylistMode mode = activity.getPlaylistMode();
				activity.updateShuffleIndicator(mode);
				RepeatMode repeat = activity.getRepeatMode();
				activity.updateRepeatIndicator(repeat);
				// Only the loaded list is saved here; the expansion request already asks the
				// manager to save after expanding.
				activity.savePlaylist();
				if (audioServiceTrackInPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.updateControls();
				if (activity.audioService != null) {
					if (activity.isPlaylistActive()) {
						PlayerState state = activity.audioService.getState();
						// A paused service has the time blinking again after the controls
						// are refreshed.
						if (state == PlayerState.Paused) {
							if (activity.progressTicker != null) {
								activity.progressTicker.start();
							}
						}
					}
				}
			}
		}
		else if ("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored list could be loaded, so the activity builds one from its resource arrays.
			activity.expandPlaylist();
		}
		else if ("nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServiceTrackInPlaylist = false;
			if (activity.audioService != null) {
				audioServiceTrackInPlaylist =
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newList = Audio29519_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachToService(activity.playlist);
				activity.refreshList(activity.getListView());
				PlaylistMode mode = activity.getPlaylistMode();
				activity.updateShuffleIndicator(mode);
				RepeatMode repeat = activity.getRepeatMode();
				activity.updateRepeatIndicator(repeat);
				if (audioServiceTrackInPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}
			// The spinner is hidden even when the manager returned no list, so it cannot keep
			// spinning.
			activity.hideRefreshProgress();
		}
		else if (!"nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "nl.welnofen.singers.Audio29519.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus playlistStatus;
				// A status name that PlaylistStatus does not know ends handling without any
				// change.
				try {
					playlistStatus = PlaylistStatus.valueOf(status);
				}
				catch (IllegalArgumentException e) {
					return;
				}
				switch (playlistStatus)
				{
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
