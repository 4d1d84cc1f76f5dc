package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnectionAlt implements ServiceConnection
{
	final Audio29519 player;
	
	PlayerServiceConnectionAlt(final Audio29519 player)
	{
		this.player = player;
	}
	
	/**
	 * The service reference and bound flag are set first, because every later step reads
	 * player.audioService.
	 */
	public final void onServiceConnected(final ComponentName comp, final IBinder service)
	{
		final ServiceBinder binder = (ServiceBinder)service;
		player.audioService = (AudioService)binder.getService();
		player.bound = true;
		player.refreshPlaybackState();
		Audio29519.getLogSource();
		
		if (player.audioService.getPlaybackState() == PlayerState.Paused)
		{
			player.restoreResumePlayback();
		}
		
		if ((player.playlist != null) && (player.audioService != null))
		{
			final Playlist bound = player.audioService.getPlaylist();
				
			// A service with no tracks takes the activity's playlist. A non-empty service playlist
			// that differs wins, and the list adapter is pointed at it.
			if ((bound == null) || (bound.size() == 0))
			{
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refresh();
				player.audioService.setCurrentIndex(Audio29519.getCurrentIndex());
			}
			else if (player.playlist.isChangedFrom(bound))
			{
				player.playlist = bound;
				player.audioService.refresh();
				player.audioService.setCurrentIndex(Audio29519.getCurrentIndex());
				Audio29519.getCurrentIndex();
				final ListAdapter listAdapter = player.getListAdapter();
				final PlaylistAdapter baseAdapter = (PlaylistAdapter)listAdapter;
					
				if (baseAdapter != null)
				{
					baseAdapter.setPlaylist(bound);
				}
			}
			
			Audio29519.getCurrentIndex();

			// Auto-seek runs only after the playlists agree, and is reset so a later reconnect
			// does not repeat it.
			if (player.pendingAutoSeek)
			{
				player.handleAutoSeek();
				player.resetAutoSeek();
			}
		}
		
		player.initControls();
	}

	public final void onServiceDisconnected(final ComponentName comp)
	{
		player.bound = false;
	}
}
