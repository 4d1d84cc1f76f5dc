/*
 * Connects Audio29514 to the cache service. On connect it stores the service, sets ready, asks the
 * service to load "Audio29514_cache.dat", starts the cache refresh task and calls
 * flagOnCacheEvent. On disconnect it clears ready and the pending task.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio29514 audioActivity;

    CacheServiceConnection4(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Expects the binder to be a ServiceBinder whose service is an AudioCacheService; any
        // other binder throws ClassCastException here.
        this.audioActivity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.audioActivity.ready = true;
        this.audioActivity.cacheService.requestLoad("Audio29514_cache.dat");
        // The task starts only after cacheService and ready are set and the load has been
        // requested.
        this.audioActivity.startCacheRefreshTask();
        Audio29514.flagOnCacheEvent();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Clears ready first, then the pending task.
        this.audioActivity.ready = false;
        Audio29514.clearPendingTask(this.audioActivity);
        Audio29514.flagOnCacheEvent();
    }
}
