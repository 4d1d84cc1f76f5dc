/*
 * Puts the bound cache service and a bound flag on the host screen, then requests the load before
 * starting the sync task.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio29508's connection to AudioCacheService, which keeps the playlist's tracks cached. Once
 * bound, the screen's cache file is loaded and the cache-sync task runs.
 */
final class PlaylistServiceConnection implements ServiceConnection {

    PlaylistServiceConnection(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder holding an AudioCacheService.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheServiceBound = true;
        // A cache file of another screen that is loaded is saved before this one loads.
        audio.audioCacheService.requestLoad("Audio29508_cache.dat");
        audio.startCacheSyncTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared. The service reference stays on the host until the next
        // connection replaces it.
        audio.cacheServiceBound = false;
    }

    final Audio29508 audio;
}
