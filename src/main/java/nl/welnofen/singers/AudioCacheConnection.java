/*
 * Completes the binding to the cache service. On connect it stores the service, marks it started,
 * loads Audio29477_cache.dat and then starts the prefetch task. On disconnect it clears started
 * and calls clearPendingTask. Both paths end with Audio29477.flagOnCacheEvent.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
    final Audio29477 activity;

    AudioCacheConnection(Audio29477 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.started = true;
        activity.cacheService.loadCache("Audio29477_cache.dat");
        activity.startPrefetchTask();
        Audio29477.flagOnCacheEvent();
    }
    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.started = false;
        // started is cleared before the pending task is.
        Audio29477.clearPendingTask(activity);
        Audio29477.flagOnCacheEvent();
    }
}
