/*
 * Links Audio29525 to the cache service. On connect it stores the service, sets pendingRefresh,
 * asks the service to load this activity's cache file and starts a cache sync task. On disconnect
 * it clears pendingRefresh and then the pending request. Both callbacks end by calling
 * flagOnCacheEvent.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
	final Audio29525 activity;

	CacheServiceConnection6(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires the binder to be a ServiceBinder whose service is an
		// AudioCacheService; any other binder throws ClassCastException.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();

		activity.pendingRefresh = true;
		activity.audioCacheService.requestLoad("Audio29525_cache.dat");
		activity.startCacheSyncTask();

		Audio29525.flagOnCacheEvent();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.pendingRefresh = false;
		// On disconnect the refresh flag is cleared before the pending request is.
		Audio29525.clearPendingRequest(activity);

		Audio29525.flagOnCacheEvent();
	}
}
