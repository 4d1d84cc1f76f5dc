/*
 * Reacts to the cache saver's SAVED, CANCELLED and ERROR broadcasts for the save the service
 * started. Each outcome is forwarded as a service broadcast and clears saving and savingFileName.
 * It then starts any load that requestLoad left in pendingFileName. This receiver is therefore the
 * second half of a file switch: requestLoad saves the current cache first, and the load only
 * begins here, once that save has finished in any way.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("nl.welnofen.singers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// Only the save the service is waiting for counts; results for other names are
			// dropped.
			if(filename==null || !filename.equals(service.savingFileName))
				return;
			service.broadcastSaved(filename);
			service.saving = false;
			service.savingFileName = "";
			// Example: the cache came from x.dat and requestLoad("y.dat") queued y.dat; once
			// x.dat's save reports, loadCache("y.dat") runs. An empty pendingFileName means no
			// switch was requested.
			if(service.pendingFileName != null && service.pendingFileName.length() > 0){
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		} else if ("nl.welnofen.singers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename == null || !filename.equals(service.savingFileName))
				return;
			service.broadcastCancelled(filename);
			service.saving = false;
			service.savingFileName = "";
			// A cancelled save still goes on to the pending load, so the switch is not lost.
			if(service.pendingFileName != null && service.pendingFileName.length() > 0){
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		} else if ("nl.welnofen.singers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename == null || !filename.equals(service.savingFileName))
				return;
			service.broadcastError();
			service.saving = false;
			service.savingFileName = "";
			if(service.pendingFileName != null && service.pendingFileName.length() > 0){
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		}
	}
}
