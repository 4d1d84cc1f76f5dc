/*
 * Hooks the player activity up to the audio service when it binds. It stores the service,
 * refreshes playback state, calls flagOnPosition and starts the time blink when the service is
 * paused. It then reconciles the activity's and the service's playlists, plays the first track if
 * an auto-seek is pending, and finally tries to start the cache service. A disconnect only clears
 * the bound flag.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnection3 implements ServiceConnection
{
	final Audio29515 player;
	
	PlayerServiceConnection3(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void onServiceConnected(final ComponentName comp, final IBinder service)
	{
		final ServiceBinder binder = (ServiceBinder)service;
		player.audioService = (AudioService)binder.getService();
		player.bound = true;
		player.refreshPlaybackState();
		Audio29515.flagOnPosition();
		
		if (player.audioService.getState() == PlayerState.Paused)
		{
			Audio29515.startTimeBlink(player);
		}
		
		if ((player.playlist != null) && (player.audioService != null))
		{
			final Playlist bound = player.audioService.getPlaylist();
				
			// A service with no tracks takes the activity's playlist. A non-empty service playlist
			// of the same list wins, and the list adapter is pointed at it.
			if ((bound == null) || (bound.size() == 0))
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.prepare();
				player.audioService.setAutoResume(Audio29515.flagOnCacheEvent());
			}
			else if (player.playlist.isSamePlaylist(bound))
			{
				player.playlist = bound;
				player.audioService.prepare();
				player.audioService.setAutoResume(Audio29515.flagOnCacheEvent());
				Audio29515.flagOnCacheEvent();
				final ListAdapter listAdapter = player.getListAdapter();
				final PlaylistAdapter baseAdapter = (PlaylistAdapter)listAdapter;
					
				if (baseAdapter != null)
				{
					baseAdapter.setPlaylist(bound);
				}
			}
			
			Audio29515.flagOnCacheEvent();

			// The flag is cleared right after playFirstTrack, so a later rebind does not start the
			// first track again.
			if (player.pendingAutoSeek)
			{
				Audio29515.playFirstTrack(player);
				Audio29515.clearAutoSeek(player);
			}
		}
		
		// Runs on every connect, whether or not a playlist was reconciled.
		player.tryStartCacheService();
	}

	public final void onServiceDisconnected(final ComponentName comp)
	{
		player.bound = false;
	}
}
