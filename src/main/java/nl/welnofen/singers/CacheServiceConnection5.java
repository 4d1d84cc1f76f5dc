/*
 * Connects the player activity to the cache service. On connect it stores the service, marks it
 * bound, asks it to load the player's own cache file, starts the prefetch task and calls
 * flagOnCacheEvent. On disconnect it clears the bound flag and the pending task.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection
{
	final Audio29515 player;
	
	CacheServiceConnection5(final Audio29515 player)
	{
		this.player = player;
	}
	
	public final void onServiceConnected(final ComponentName comp, final IBinder service)
	{
		final ServiceBinder binder = (ServiceBinder)service;
		player.cacheService = (AudioCacheService)binder.getService();
		player.cacheBound = true;
		player.cacheService.requestLoad("Audio29515_cache.dat");
		player.startPrefetchTask();
		Audio29515.flagOnCacheEvent();
	}

	public final void onServiceDisconnected(final ComponentName comp)
	{
		// Only the flag is cleared and the pending task dropped; cacheService keeps its last
		// reference.
		player.cacheBound = false;
		Audio29515.clearPendingTask(player);
		Audio29515.flagOnCacheEvent();
	}
}
