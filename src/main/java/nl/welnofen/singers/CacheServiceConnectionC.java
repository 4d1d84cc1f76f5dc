package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionC implements ServiceConnection
{
    final Audio29531 activity;

    CacheServiceConnectionC(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    /**
     * The service is stored and cacheServiceBound set, then its data is requested from a file named
     * after this activity class.
     */
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.requestLoad("Audio29531_cache.dat");
        this.activity.startCacheSyncTask();
        Audio29531.flagOnCacheEvent();
    }

    /**
     * cacheServiceBound is cleared before the pending task is, so the activity sees it already
     * false.
     */
    public final void onServiceDisconnected(final ComponentName name)
    {
        this.activity.cacheServiceBound = false;
        Audio29531.clearPendingTask(this.activity);
        Audio29531.flagOnCacheEvent();
    }
}
