package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

// Brings the cache states of the playlist items in line with the settings and the player
final class CacheSyncTaskB extends AsyncTask {

	
	@Override
	protected final Object doInBackground(Object... nothing) {
		boolean result;

		// Without a playlist or a cache service nothing is touched and the result is false, so no
		// refresh follows.
		if (audio.playlist == null || audio.cacheService == null)
		{
			if (audio.playlist != null)
			{
				AudioCacheService service = audio.cacheService;
			}

			result = false;
		}
		else
		{
			// Settings are read once, so the whole pass uses the same values.
			final boolean keepCacheApp = PlaybackSettings.isKeepCache();
			final boolean prefetchApp = PlaybackSettings.isPrefetch();

			if (audio.audioService != null)
			{
				// Normal operation
				boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				// If the service plays another playlist, an empty item is the comparison, so no
				// entry counts as current.
				AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

				result = false;

				int count = audio.playlist.size();
				// Cancellation is checked per item. Changes made before it stay, and onPostExecute
				// then skips the refresh.
				for (int n = 0; n < count && !isCancelled(); n++)
				{
					AudioItem item = audio.playlist.getItem(n);

					if (item == null)
					{
						// nothing to see here, move along
					}
					else
					{
						String key = item.getUri();
						boolean sameItem = item.isSameAs(currentItem);
						boolean currently = false;

						// Keep cache or not?
						if (audio.cacheService.hasItem(key) == false)
						{
						}
						else
						{
							CacheItem cacheItem = audio.cacheService.getItem(key);
							if (cacheItem.isCached() == false)
							{
							}
							else
							{
								// Item is already cached, but should it be kept cached?
								// Are we keeping the cache at all?
								if (keepCacheApp == false)
								{
									audio.cacheService.setPlayable(key, false);
									result = true;
								}
								else
								{
									// Get this item's cache value
									boolean keepCacheItem = audio.isCached(key);

									// Cache value set?
									if (keepCacheItem == false)
									{
										audio.cacheService.setPlayable(key, false);
										result = true;
									}
									else
									{
										// Normal operation, don't delete from cache
									}
								}
							}

							// Prefetch
							CacheState status = cacheItem.getState();
							// Only QUEUED items are prefetched. Starting a download does not set
							// result, so it alone causes no refresh.
							if (prefetchApp == true && status == CacheState.QUEUED)
							{
								if (item.isCacheable() == false || item.getSource().isLocal())
								{
									// don't prefetch these
								}
								else
								{
									// Start prefetching this item
									audio.cacheService.startDownload(item.getUri(), false, false);
								}
							}
							else
							{
								// Reached only when the prefetch branch is not taken. A stale
								// PLAYING or STREAMING mark becomes STOPPED.
								if ((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
										(samePlaylist == false || sameItem == false))
								{
									// stopped b/c playlist or current item changed
									audio.cacheService.setStatus(key, CacheState.STOPPED);
									result = true;
								}
							}
						}


						// Current means same playlist and same item. Its state is then taken from
						// the player, even if the cache service lacks the key.
						if (samePlaylist == false || sameItem == false)
						{
						}
						else
						{
							currently = true;
						}

						// Are we currently playing or paused?
						if (currently)
						{
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.cacheService.setStatus(key, CacheState.STREAMING);
									result = true;
								}
								else
								{
									audio.cacheService.setStatus(key, CacheState.PLAYING);
									result = true;
								}
							}
							else if (audio.audioService.isPaused())
							{
								audio.cacheService.setStatus(key, CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service only drop items that should no longer stay cached
				result = false;

				// With no audio service there is no current item, so only keep-cache rules apply.
				int count = audio.playlist.size();
				for (int n = 0; n < count && !isCancelled(); n++)
				{
					AudioItem item = audio.playlist.getItem(n);
					if (item == null)
					{
					}
					else
					{
						String key = item.getUri();

						// Keep cache or not?
						if (audio.cacheService.hasItem(key) == false)
						{
						}
						else
						{
							CacheItem cacheItem = audio.cacheService.getItem(key);
							if (cacheItem.isCached() == false)
							{
							}
							else
							{
								// Item is already cached, but should it be kept cached?
								// Are we keeping the cache at all?
								if (keepCacheApp == false)
								{
									audio.cacheService.setPlayable(key, false);
									result = true;
								}
								else
								{
									// Look up if this key should stay cached or not
									boolean keepCacheItem = audio.isCached(key);

									// Cache value set?
									if (keepCacheItem == false)
									{
										audio.cacheService.setPlayable(key, false);
										result= true;
									}
								}
							}
						}
					}
				}
			}
		}

		return new Boolean(result);
	}
	
	/**
	 * Must be set before execute(). There is no constructor, and doInBackground dereferences it at
	 * once.
	 */
	Audio29478 audio;
	

	@Override
	protected final void onCancelled() {
	}

	
	@Override
	protected final void onPostExecute(Object obj) {
		// Refresh the list when any cache state changed
		Boolean result = (Boolean) obj;
		if (isCancelled() || result == false) ;
		else
		{
			ListAdapter adapter = audio.getListAdapter();
			if (adapter != null)
			{
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}
	}

}
