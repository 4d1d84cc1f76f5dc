/*
 * Checks the cache entries of the activity's playlist against the cache settings and playback
 * state on a background thread, then refreshes the list adapter on the UI thread if anything
 * changed. For each playlist item, doInBackground unmarks cached entries that should no longer be
 * playable and, with prefetch on, starts downloads for queued entries. It resets PLAYING or
 * STREAMING entries that are not the service's current item to STOPPED, and marks the current item
 * PLAYING, STREAMING or PAUSED. Without a bound audio service, only the playable check runs. The
 * Boolean it returns is read by onPostExecute.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
	/**
	 * Has no constructor, so it must be assigned before execute; both doInBackground and
	 * onPostExecute dereference it without a null check.
	 */
	Audio29528 audio;
	
	@Override
	protected final Object doInBackground(Object[] p0) {
		// Set whenever an entry's playable flag or status is changed; it is the task's only
		// result.
		boolean mustRefresh = false;
		if (audio.playlist != null && audio.audioCacheService != null) {
			boolean cacheFullyEnabled = PlaybackSettings.isKeepCache();
			boolean cacheDownloadEnabled = PlaybackSettings.isPrefetch();
			int size;
			AudioItem it;
			String url;
			if (audio.audioService != null) {
				// The current item only counts when the service plays this same playlist
				boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem;
				if (isCurrentPlaylist) {
					currentItem = audio.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				size = audio.playlist.size();
				CacheItem ci = null;
				// Checked for each item, so a cancel stops the walk early; entries already visited
				// keep their changes.
				for (int p = 0; p < size; p++) {
					if (isCancelled()) {
						break;
					}
					it = audio.playlist.getItem(p);
					if (it != null) {
						url = it.getUri();
						boolean isCurrentUrl = it.isSameAs(currentItem);
						if (audio.audioCacheService.hasItem(url)) {
							ci = audio.audioCacheService.getItem(url);
							if (ci.isCached()) {
								// A cached entry is unmarked when caching is off or isCachedFile
								// returns false for its url.
								if (!cacheFullyEnabled || !(Audio29528.isCachedFile(audio, url))) {
									audio.audioCacheService.setPlayable(url, false);
									mustRefresh = true;
								}
							}
							CacheState cacheState = ci.getState();
							if (cacheDownloadEnabled && cacheState == CacheState.QUEUED) {
								// Only cacheable items from a non-local source are downloaded, and
								// only while their entry is QUEUED.
								if (it.isCacheable() && ! it.getSource().isLocal()) {
									audio.audioCacheService.startDownload(it.getUri(), false, false);
								}
							} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								if (! isCurrentPlaylist || ! isCurrentUrl) {
									audio.audioCacheService.setStatus(url, CacheState.STOPPED);
									mustRefresh = true;
								}
							}
						}
						if (isCurrentPlaylist && isCurrentUrl) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(url, CacheState.STREAMING);
									mustRefresh = true;
								} else {
									audio.audioCacheService.setStatus(url, CacheState.PLAYING);
									mustRefresh = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(url, CacheState.PAUSED);
								mustRefresh = true;
							}
						}
					}
				}
			} else {
				// With no audio service there is no current item, so statuses are left untouched.
				size = audio.playlist.size();
				for (int p = 0; p < size; p++) {
					if (isCancelled()) {
						break;
					}
					it = audio.playlist.getItem(p);
					if (it != null) {
						url = it.getUri();
						if (audio.audioCacheService.hasItem(url)) {
							if (audio.audioCacheService.getItem(url).isCached()) {
								if (!cacheFullyEnabled || !(Audio29528.isCachedFile(audio, url))) {
									audio.audioCacheService.setPlayable(url, false);
									mustRefresh = true;
								}
							}
						}
					}
				}
			}
		}
		return (new Boolean(mustRefresh));
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean mustRefresh = (Boolean) result;
		// Only an uncancelled run that changed something calls notifyDataSetChanged, so the list
		// redraws at most once per task.
		if (!(isCancelled()) && mustRefresh) {
			BaseAdapter ba = (BaseAdapter) audio.getListAdapter();
			if (ba != null) {
				ba.notifyDataSetChanged();
			}
		}
	}
}
