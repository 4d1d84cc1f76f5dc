/*
 * Receives the audio cache service binding for Audio29530. On connect it stores the service, marks
 * it bound, asks it to load the activity's cache file and starts the sync worker; on disconnect it
 * clears the bound flag and lets the activity react.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection
{
    final Audio29530 activity;

    CacheServiceConnection8(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.activity.cacheServiceBound = true;
        // audioCacheService must be assigned before requestLoad and startCacheSyncWorker, which
        // both reach the service through that field.
        this.activity.audioCacheService.requestLoad("Audio29530_cache.dat");
        this.activity.startCacheSyncWorker();
        Audio29530.currentPlaybackMode();
    }

    public final void onServiceDisconnected(final ComponentName name)
    {
        this.activity.cacheServiceBound = false;
        this.activity.onCacheDisconnected();
        Audio29530.currentPlaybackMode();
    }
}
