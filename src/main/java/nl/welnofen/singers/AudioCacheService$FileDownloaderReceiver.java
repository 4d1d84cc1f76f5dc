/*
 * Turns FileDownloader progress broadcasts into cache state changes on the service's current
 * cache. DOWNLOADING and DOWNLOADED are also re-announced as AudioCache broadcasts. An ERROR is
 * reported either with the downloader's message or as a general error. Every branch first checks
 * that the URI is non-empty and already has an entry in the cache. Downloads for unknown URIs
 * therefore change nothing.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Only URIs that startDownload registered in the cache are tracked; the target path is
			// read from the intent rather than from the cache.
			if (fromuri == null || fromuri.length() == 0 || !service.cache.hasItem(fromuri))
				return;

			String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

			service.cache.setStatus(fromuri, CacheState.DOWNLOADING);
			service.broadcastDownloading(fromuri, path);
		}
		if ("nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromuri == null || fromuri.length() == 0 || !service.cache.hasItem(fromuri))
				return;

			String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

			// The item is marked playable before its status becomes DOWNLOADED, so any status
			// listener already sees it as usable.
			service.cache.setPlayable(fromuri, true);
			service.cache.setStatus(fromuri, CacheState.DOWNLOADED);
			// The autoplay choice made in startDownload comes back from the downloader and is
			// passed on unchanged.
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			service.broadcastDownloaded(fromuri, path, autoplay);
		} else if ("nl.welnofen.singers.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromuri == null || fromuri.length() == 0 || !service.cache.hasItem(fromuri))
				return;
			service.cache.setStatus(fromuri, CacheState.CANCELLED);
		} else if ("nl.welnofen.singers.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromuri == null || fromuri.length() == 0 || !service.cache.hasItem(fromuri))
				return;
			service.cache.setStatus(fromuri, CacheState.ERROR);
			String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			// A non-empty message from the downloader travels in the FILE extra of the error
			// broadcast; otherwise the broadcast carries an empty FILE.
			if (error != null && error.length() > 0)
				service.broadcastFileError(error);
			else
				service.broadcastError();
		}
	}
}
