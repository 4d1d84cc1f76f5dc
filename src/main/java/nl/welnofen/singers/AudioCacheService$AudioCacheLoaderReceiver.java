/*
 * Applies the cache loader's result broadcasts to the owning AudioCacheService. On LOADED it
 * installs the parcelled AudioCacheMap as the live cache and records its file name. It then
 * forwards the result to the service's own listeners. On CANCELLED and ERROR it only forwards a
 * notice. Each branch ends by clearing the service's loading flag and loading name.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("nl.welnofen.singers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A result whose filename differs from the load now in progress is stale (superseded
			// or from another instance) and is ignored, so it cannot overwrite the current cache.
			if(filename==null || !filename.equals(service.loadingFileName))
				return;
			service.cacheFileName = filename;
			service.cache = (AudioCacheMap) intent.getParcelableExtra("nl.welnofen.singers.extra.AUDIO_CACHE");
			// The requested file has arrived, so a pending switch to it is no longer needed.
			if (filename.equals( service.pendingFileName) )
				service.pendingFileName = "";
			// The new map arrives through the intent without the service's listener, so one is
			// attached here before anyone is told it is loaded.
			service.cache.setListener(new LoaderCacheListener(this));
			service.broadcastLoaded(filename);
			service.loading = false;
			service.loadingFileName = "";
		} else if ("nl.welnofen.singers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename == null || !filename.equals( service.loadingFileName))
				return;
			service.broadcastCancelled(filename);
			service.loading = false;
			service.loadingFileName = "";
		} else if ("nl.welnofen.singers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename == null || !filename.equals( service.loadingFileName))
				return;
			service.broadcastError();
			service.loading = false;
			service.loadingFileName = "";
		}
	}
}
