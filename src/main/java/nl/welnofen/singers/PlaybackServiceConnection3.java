/*
 * Prepares the activity once the playback service binds. It stores the service, refreshes the seek
 * bar and restarts the progress blink if playback is paused. It then reconciles playlists: a
 * service with no playlist takes the activity's, while a matching one replaces the activity's copy
 * and the adapter's. A pending restore then plays the first track and is cleared, and the cache
 * service is started last.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {
	final Audio29529 audio;
	
	PlaybackServiceConnection3(Audio29529 a) {
		audio = a;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.mAudioService = (AudioService) ((ServiceBinder) service).getService();
		audio.isServiceBound = true;

		audio.refreshSeekBar();
		Audio29529.flagOnPosition();

		if (audio.mAudioService.getState() == PlayerState.Paused) {
			Audio29529.startProgressBlink(audio);
		}

		if (audio.mPlaylist != null && audio.mAudioService != null) {
			final Playlist temp = audio.mAudioService.getPlaylist();
			if (temp == null || temp.size() == 0) {
				audio.mAudioService.setPlaylist(audio.mPlaylist);
				audio.mAudioService.prepare();
				audio.mAudioService.setAutoResume(Audio29529.flagOnCacheEvent());
			} else {
				// A different non-empty service playlist is left in place, and the activity keeps
				// its own.
				if (audio.mPlaylist.isSamePlaylist(temp)) {
					audio.mPlaylist = temp;
					audio.mAudioService.prepare();
					audio.mAudioService.setAutoResume(Audio29529.flagOnCacheEvent());
					Audio29529.flagOnCacheEvent();
					PlaylistAdapter pa = (PlaylistAdapter) audio.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(temp);
					}
				}
			}
			Audio29529.flagOnCacheEvent();
			if (audio.mRestorePending) {
				Audio29529.playFirstTrack(audio);
				Audio29529.clearRestorePending(audio);
			}
		}

		audio.tryStartCacheService();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.isServiceBound = false;
	}
}
