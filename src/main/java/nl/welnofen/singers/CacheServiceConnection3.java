/*
 * Binds the cache service to an Audio29513 host. On connect it stores the service, sets
 * playerBound, requests the cache file load and starts the cache sync task. On disconnect it
 * clears playerBound and the playback state.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {

    CacheServiceConnection3(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();

        audio.playerBound = true;
        audio.audioCacheService.requestLoad("Audio29513_cache.dat");
        audio.startCacheSyncTask();

        Audio29513.getCurrentTrackIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.playerBound = false;
        Audio29513.clearPlaybackState(audio);

        Audio29513.getCurrentTrackIndex();
    }

    final Audio29513 audio;
}
