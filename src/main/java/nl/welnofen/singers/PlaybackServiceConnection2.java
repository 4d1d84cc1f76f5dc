/*
 * Binds Audio29525 to the playback service and reconciles playlists on connect. It stores the
 * service, marks it bound, refreshes the seek bar, and starts the loading indicator if playback is
 * paused. It then gives an empty service the activity's playlist, or adopts the service's instance
 * when both match. It may then play the first track, and finally tries to start the cache service.
 * Disconnect only clears serviceBound.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
	final Audio29525 activity;

	PlaybackServiceConnection2(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();

		Audio29525.flagOnPosition();

		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startLoadingIndicator();
		}

		if (activity.playlist != null && activity.audioService != null) {
			Playlist loadedPlaylist = activity.audioService.getPlaylist();
			// A null or empty service playlist is replaced. A different, non-empty one is left as
			// it is, and prepare and setAutoResume are skipped for it.
			if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.prepare();
				activity.audioService.setAutoResume(Audio29525.flagOnCacheEvent());
			} else if (activity.playlist.isSamePlaylist(loadedPlaylist)) {
				// the service already holds this playlist, so adopt its instance
				activity.playlist = loadedPlaylist;
				activity.audioService.prepare();
				activity.audioService.setAutoResume(Audio29525.flagOnCacheEvent());
				Audio29525.flagOnCacheEvent();

				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(loadedPlaylist);
				}
			}

			Audio29525.flagOnCacheEvent();

			// The flag is cleared right after playFirstTrack, so a later reconnect does not start
			// playback again.
			if (activity.needsPlaylistRefresh) {
				activity.playFirstTrack();
				Audio29525.clearNeedsPlaylistRefresh(activity);
			}
		}

		activity.tryStartCacheService();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
