/*
 * Connects an Audio29483 activity to its cache service. On connect it stores the service, marks it
 * bound, loads the activity's own cache file, then calls startCacheSyncTask and flagOnCacheEvent.
 * On disconnect it clears the bound flag and calls clearPendingTask.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for cache service connection;
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio29483 owner;

    CacheServiceConnection2(Audio29483 owner) {
        this.owner = owner;
    }

    //called, when the cache service has been bound
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.owner.cacheServiceBound = true;
        // The cache file is loaded before startCacheSyncTask is called.
        this.owner.cacheService.loadCache("Audio29483_cache.dat");
        this.owner.startCacheSyncTask();
        Audio29483.flagOnCacheEvent();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.owner.cacheServiceBound = false;
        Audio29483.clearPendingTask(this.owner);
        Audio29483.flagOnCacheEvent();
    }
}
