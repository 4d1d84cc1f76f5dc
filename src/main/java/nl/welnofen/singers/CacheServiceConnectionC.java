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
     * The service is stored and pendingBind set, then its data is requested from a file named
     * after this activity class.
     */
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.activity.pendingBind = true;
        this.activity.audioCacheService.requestLoad("Audio29531_cache.dat");
        Audio29531.currentPlaybackMode();
    }

    /**
     * pendingBind is cleared before notifying the activity, so onCacheDisconnected sees it already
     * false.
     */
    public final void onServiceDisconnected(final ComponentName name)
    {
        this.activity.pendingBind = false;
        this.activity.onCacheDisconnected();
        Audio29531.currentPlaybackMode();
    }
}
