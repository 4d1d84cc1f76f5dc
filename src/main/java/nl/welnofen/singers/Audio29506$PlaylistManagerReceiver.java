/*
 * Applies the playlist manager's results to the audio screen. A loaded or expanded playlist
 * replaces the screen's playlist, takes the stored shuffle and repeat modes, is synced with the
 * service and is shown. A failed load falls back to an expansion, and an expansion error hides the
 * spinner.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29506$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio29506 audio;

	public Audio29506$PlaylistManagerReceiver(Audio29506 audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced, since it compares against the old one. A
			// service without a playlist also counts, so it receives the new one.
			boolean isPlayingPlaylist = audio.audioService != null
					&& (audio.audioService.getPlaylist() == null
					|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			// The modes come from preferences and override those stored with the loaded playlist.
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode shuffleMode = audio.getPlaylistMode();
			Playlist playlist = Audio29506_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				audio.playlist = playlist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(shuffleMode);
				audio.syncPlaylist(audio.playlist);
				audio.populateList(audio.getListView());
				audio.updateModeIcons();
				// Only a loaded playlist is saved here; the expansion request itself asks the
				// manager to save.
				audio.savePlaylist();
				if (isPlayingPlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.prepare();
				}
				audio.refreshSeekBar();
				if (audio.audioService != null && audio.isPlayingPlaylist()) {
					PlayerState playerState = audio.audioService.getState();
					if (playerState == PlayerState.Paused) {
						audio.startProgressTicker();
					}
				}
			}
		} else if ("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Starts an expansion, whose result arrives as PLAYLIST_EXPANDED.
			audio.expandPlaylist();
		} else if ("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingPlaylist = audio.audioService != null
					&& (audio.audioService.getPlaylist() == null
					|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode shuffleMode = audio.getPlaylistMode();
			Playlist playlist = Audio29506_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				audio.playlist = playlist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(shuffleMode);
				audio.syncPlaylist(audio.playlist);
				audio.populateList(audio.getListView());
				audio.updateModeIcons();
				if (isPlayingPlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.prepare();
				}
			}
			// The spinner is hidden even when no playlist is available.
			audio.hideProgress();
		} else if ("nl.welnofen.singers.Audio29506.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_EXPANDING:
					audio.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
