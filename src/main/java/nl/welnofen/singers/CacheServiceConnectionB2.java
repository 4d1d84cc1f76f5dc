/*
 * Links Audio29528 to the cache service. On connect it stores the service, sets cacheServiceBound,
 * asks the service to load this activity's cache file and starts a cache sync task. On disconnect
 * it clears the flag and then the pending task. Both callbacks end by calling flagOnCacheEvent.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB2 implements ServiceConnection {
	final Audio29528 activity;

	CacheServiceConnectionB2(Audio29528 audio29528) {
		this.activity = audio29528;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires the binder to be a ServiceBinder whose service is an
		// AudioCacheService; any other binder throws ClassCastException.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;

		activity.audioCacheService.requestLoad("Audio29528_cache.dat");
		activity.startCacheSyncTask();

		Audio29528.flagOnCacheEvent();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;

		// cacheServiceBound is cleared before the pending task is.
		Audio29528.clearPendingTask(activity);

		Audio29528.flagOnCacheEvent();
	}
}
