/*
 * On connect it stores the cache service, marks it connected, asks it to load the
 * Audio29478_cache.dat file and starts the cache sync task. On disconnect it clears both the
 * connected flag and pendingFlag.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Connection to the cache service
final class CacheServiceConnection implements ServiceConnection
{
 final Audio29478 audio;

 CacheServiceConnection(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onServiceConnected(ComponentName name, IBinder binder) {
     audio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
     audio.cacheConnected = true;

     audio.cacheService.requestLoad("Audio29478_cache.dat");
     audio.startCacheSyncTask();
     Audio29478.flagOnCacheEvent();
 }


 @Override
 public final void onServiceDisconnected(ComponentName name) {
     audio.cacheConnected = false;
     audio.pendingFlag = false;
     Audio29478.flagOnCacheEvent();
 }

}
