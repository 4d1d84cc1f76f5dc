/*
 * Reconciles Audio29503's playlist against the cache and the player in the background. The host's
 * playlist and both services are read into locals once, and each item's entry is adjusted through
 * the cache service. The Boolean result tells onPostExecute whether to refresh the list. An
 * AsyncTask instance can be executed only once, so each sync uses a fresh task.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of Audio29503's playlist items in line with the settings and the
 * player, as the other screens' cache-sync tasks do. A cached item is dropped when the cache is
 * not kept or its file is gone; a queued item is prefetched; a stale playing or streaming mark
 * becomes stopped; the player's current item is marked playing, streaming or paused. Without the
 * audio service only the keep-cache rule applies. The list is redrawn when a state changed.
 */
final class CacheSyncTask9 extends AsyncTask<Void, Void, Boolean> {

	private final Audio29503 audio;

	CacheSyncTask9(Audio29503 audio) {
		this.audio = audio;
	}

	@Override
	protected Boolean doInBackground(Void... nothing) {
		Playlist playlist = audio.playlist;
		AudioCacheService cacheService = audio.audioCacheService;
		AudioService audioService = audio.audioService;
		boolean changed = false;
		// An early FALSE leaves everything untouched and skips the redraw.
		if (playlist == null || cacheService == null) {
			return Boolean.FALSE;
		}
		// Settings are read once, so the whole pass uses the same values.
		boolean keepCache = PlaybackSettings.isKeepCache();
		boolean prefetch = PlaybackSettings.isPrefetch();
		// samePlaylist needs a bound audio service. When it is false, currentItem is
		// AudioItem.empty() and the current flag stays false for every row.
		boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
		AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
		// Cancellation is checked per item. Changes made before it stay.
		for (int n = 0; n < playlist.size() && !isCancelled(); n++) {
			AudioItem item = playlist.getItem(n);
			if (item == null) {
				continue;
			}
			String key = item.getUri();
			// Matching the player's item is not enough on its own; the item must also be in the
			// player's own playlist.
			boolean current = samePlaylist && item.isSameAs(currentItem);
			if (cacheService.hasItem(key)) {
				CacheItem cacheItem = cacheService.getItem(key);
				// The entry is made unplayable in two cases: keepCache is off, or the host no
				// longer finds the cached file. With keepCache on and the file still there, the
				// entry is kept.
				if (cacheItem.isCached() && (!keepCache || !audio.isCached(key))) {
					cacheService.setPlayable(key, false);
					changed = true;
				}
				if (audioService != null) {
					CacheState state = cacheItem.getState();
					// A prefetch leaves changed as it was. A queued item that is local or not
					// cacheable is not downloaded.
					if (prefetch && state == CacheState.QUEUED) {
						if (item.isCacheable() && !item.getSource().isLocal()) {
							cacheService.startDownload(key, false, false);
						}
					} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !current) {
						// stopped because the playlist or the current item changed
						cacheService.setStatus(key, CacheState.STOPPED);
						changed = true;
					}
				}
			}
			// The current item's state comes from the player, even when the cache lacks the key.
			if (current) {
				// If the player is neither playing nor paused, the current entry is left as it
				// was.
				if (audioService.isPlaying()) {
					cacheService.setStatus(key, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					changed = true;
				} else if (audioService.isPaused()) {
					cacheService.setStatus(key, CacheState.PAUSED);
					changed = true;
				}
			}
		}
		return Boolean.valueOf(changed);
	}

	@Override
	protected void onPostExecute(Boolean changed) {
		// A cancelled task gets onCancelled instead of this method, so nothing is redrawn after a
		// cancel.
		BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
		if (changed.booleanValue() && listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

}
