/*
 * Brings the cache service's per-song state for Audio29519's playlist in line with settings and
 * the playback service, then refreshes the list. doInBackground walks every playlist item the
 * cache service knows. It marks cached songs unplayable, starts prefetch downloads and fixes play
 * statuses, and returns whether anything changed. onPostExecute then notifies the list adapter
 * only on a change.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask6 extends AsyncTask {
	/**
	 * Must be assigned before the task executes: the constructor leaves it null, and
	 * doInBackground dereferences it at once.
	 */
	Audio29519 activity;

	CacheSyncTask6() {
	}

	protected final void onCancelled() {
	}

	protected final Object doInBackground(Object[] params) {
		boolean anyChange = false;
		int count;
		int i;
		AudioItem audioItem;
		String songName;
		boolean isCurrentTrack;
		// If either the playlist or the cache service is null, nothing is touched and false is
		// returned.
		if (!(activity.playlist == null || activity.cacheService == null)) {
			boolean uncheckNotWifi = PlaybackSettings.isKeepCache();
			boolean autoOffline = PlaybackSettings.isPrefetch();

			if (activity.audioService != null) {
				boolean playlistHasThisTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// If the service is on another playlist, no entry should match the current track,
				// so AudioItem.empty() is compared in its place.
				AudioItem byName = playlistHasThisTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

				count = activity.playlist.size();

				// isCancelled is checked before each item, so cancelling stops the walk early but
				// keeps changes already made.
				for (i = 0; i < count && !isCancelled(); ++i) {
					audioItem = activity.playlist.getItem(i);

					if (audioItem != null) {
						songName = audioItem.getUri();
						isCurrentTrack = audioItem.isSameAs(byName);

						if (activity.cacheService.hasItem(songName)) {
							CacheItem cacheItem = activity.cacheService.getItem(songName);

							// A playable item is marked unplayable unless uncheckNotWifi is on and
							// isCachedFile is true for that song.
							if (cacheItem.isCached() && ((uncheckNotWifi && activity.isCachedFile(songName)) ^ true)) {
								activity.cacheService.setPlayable(songName, false);
								anyChange = true;
							}

							CacheState cacheStatus = cacheItem.getState();

							// Downloads start only for QUEUED, cacheable, non-local items, and
							// they do not set anyChange.
							if (autoOffline && cacheStatus == CacheState.QUEUED) {
								if (audioItem.isCacheable()) {
									if (!audioItem.getSource().isLocal()) {
										activity.cacheService.startDownload(audioItem.getUri(), false, false);
									}
								}
							} else if ((cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING) &&
									(!playlistHasThisTrack || !isCurrentTrack)) {
								// A song still marked PLAYING or STREAMING that is not the
								// service's current track in this playlist is reset to STOPPED.
								activity.cacheService.setStatus(songName, CacheState.STOPPED);
								anyChange = true;
							}
						}

						// This runs even when the cache service lacks the item. The current track
						// gets STREAMING or PLAYING while playing, PAUSED while paused, and is
						// left alone otherwise.
						if (playlistHasThisTrack && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(songName, CacheState.STREAMING);
									anyChange = true;
								} else {
									activity.cacheService.setStatus(songName, CacheState.PLAYING);
									anyChange = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(songName, CacheState.PAUSED);
								anyChange = true;
							}
						}
					}
				}
			} else {
				// Without a playback service, only the unplayable check runs.
				count = activity.playlist.size();

				for (i = 0; i < count && !isCancelled(); i++) {
					audioItem = activity.playlist.getItem(i);

					if (audioItem != null) {
						songName = audioItem.getUri();

						if (activity.cacheService.hasItem(songName)) {
							CacheItem cacheItem = activity.cacheService.getItem(songName);

							if (cacheItem.isCached() && ((uncheckNotWifi && activity.isCachedFile(songName)) ^ true)) {
								activity.cacheService.setPlayable(songName, false);
								anyChange = true;
							}
						}
					}
				}
			}
		} else if (!(activity.playlist == null || activity.cacheService != null)) {
		}

		return new Boolean(anyChange);
	}

	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;

		if (!isCancelled() ?
				changed :
				false) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
