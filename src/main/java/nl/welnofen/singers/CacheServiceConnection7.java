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
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// bindingPending stays true while the cache service is connected; disconnect clears it.
		audio.bindingPending = true;
		// Cache state is loaded from Audio29528_cache.dat once connected.
		audio.audioCacheService.requestLoad("Audio29529_cache.dat");
		Audio29529.access$4800();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.bindingPending = false;
		Audio29529.access$7800(audio);
		Audio29529.access$4800();
	}
}
