/*
 * Connects the activity to the cache service. On connect it stores the service, marks it bound,
 * asks it to load the cache file, starts the cache sync task and calls flagOnCacheEvent. On
 * disconnect it clears the bound flag and the playlist task, then calls flagOnCacheEvent again.
 */
package nl.welnofen.singers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
	final Audio29529 audio;
	
	CacheServiceConnection7(Audio29529 a) {
		audio = a;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// isCacheServiceBound stays true while the cache service is connected; disconnect clears it.
		audio.isCacheServiceBound = true;
		audio.mAudioCacheService.requestLoad("Audio29529_cache.dat");
		audio.startCacheSyncTask();
		Audio29529.flagOnCacheEvent();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.isCacheServiceBound = false;
		Audio29529.clearPlaylistTask(audio);
		Audio29529.flagOnCacheEvent();
	}
}
