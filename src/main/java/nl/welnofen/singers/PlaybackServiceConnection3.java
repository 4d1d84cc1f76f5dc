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
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.isServiceBound = true;

		audio.refreshSeekBar();
		Audio29529.access$4000();

		if (audio.audioService.getState() == PlayerState.Paused) {
			Audio29529.access$6800(audio);
		}

		if (audio.playlist != null && audio.audioService != null) {
			final Playlist temp = audio.audioService.getPlaylist();
			// A service with no playlist or an empty one takes this playlist and prepares it.
			if (temp == null || temp.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.preparePlaylist();
				audio.audioService.setClient(Audio29529.access$4800());
			} else {
				// A non-empty service playlist is adopted only if it matches; the adapter then
				// shows the service's copy.
				if (audio.playlist.matches(temp)) {
					audio.playlist = temp;
					audio.audioService.preparePlaylist();
					audio.audioService.setClient(Audio29529.access$4800());
					Audio29529.access$4800();
					PlaylistAdapter pa = (PlaylistAdapter) audio.getListAdapter();
					if (pa != null) {
						pa.setPlaylist(temp);
					}
				}
			}
			Audio29529.access$4800();
			// A pending restore runs only when a playlist exists.
			if (audio.restorePending) {
				Audio29529.access$7600(audio);
				Audio29529.access$7700(audio);
			}
		}

		Audio29529.access$7100(audio);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.isServiceBound = false;
	}
}
