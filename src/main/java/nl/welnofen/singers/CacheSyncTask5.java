/*
 * Walks the player's playlist off the UI thread and brings each track's cache entry in line with
 * settings and playback. Cached entries lose their playable mark unless keep-cache is on and the
 * file exists. Queued remote tracks are downloaded when prefetch is on. Statuses are set to
 * playing, streaming, paused or stopped from the audio service. doInBackground returns whether any
 * entry changed, and onPostExecute then refreshes the list adapter. Without a bound audio service
 * only the playable reset runs.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask5 extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Must be assigned before execute, since doInBackground dereferences it without a null check.
	 */
	Audio29515 player;
	
	protected final Boolean doInBackground(final Void... args)
	{
		boolean updated = false;
		
		if ((player.playlist != null) && (player.cacheService != null))
		{
			final boolean keepCached = PlaybackSettings.isKeepCache();
			final boolean prefetchEnabled = PlaybackSettings.isPrefetch();
			
			if (player.audioService != null)
			{
				// Playback statuses are applied only when the service holds this same playlist.
				// Otherwise selected is an empty item, so no entry matches as the current track.
				final boolean sameList = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
				AudioItem selected;
				
				if (sameList)
				{
					selected = player.audioService.getCurrentItem();
				}
				else
				{
					selected = AudioItem.empty();
				}
				
				final int count = player.playlist.size();
				
				// isCancelled is checked on each pass, so a cancelled sync stops partway through
				// the list.
				for (int i = 0; (i < count) && (!isCancelled()); i++)
				{
					final AudioItem tempItem = player.playlist.getItem(i);
					
					if (tempItem != null)
					{
						final String tempId = tempItem.getUri();
						final boolean same = tempItem.isSameAs(selected);
						
						if (player.cacheService.hasItem(tempId))
						{
							final CacheItem tempItem2 = player.cacheService.getItem(tempId);
							
							if (tempItem2.isCached())
							{
								boolean active = false;
								
								// A playable entry stays playable only when keepCached is on and
								// its cache file exists; all others are reset.
								if (keepCached && Audio29515.isCached(player, tempId))
								{
									active = true;
								}
								
								if (!active)
								{
									player.cacheService.setPlayable(tempId, false);
									updated = true;
								}
							}
							
							final CacheState state = tempItem2.getState();
							
							// Downloads start only for QUEUED entries whose item is cacheable and
							// whose source is not local.
							if (prefetchEnabled && (state == CacheState.QUEUED))
							{
								
								if (tempItem.isCacheable())
								{
									final MusicSource tempSource = tempItem.getSource();
									
									if (!tempSource.isLocal())
									{
										final String id = tempItem.getUri();
										player.cacheService.startDownload(id, false, false);
									}
								}
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								// A PLAYING or STREAMING entry is set to STOPPED unless it is the
								// selected item of the same playlist.
								if ((!sameList) || (!same))
								{
									player.cacheService.setStatus(tempId, CacheState.STOPPED);
									updated = true;
								}
							}
						}
						
						// This step runs even when the cache service has no entry for the track.
						// The selected track's status follows the service: STREAMING, PLAYING or
						// PAUSED, and nothing is set if none applies.
						if (sameList && same)
						{
							if (player.audioService.isPlaying())
							{
								if (player.audioService.isStreaming())
								{
									player.cacheService.setStatus(tempId, CacheState.STREAMING);
									updated = true;
								}
								else
								{
									player.cacheService.setStatus(tempId, CacheState.PLAYING);
									updated = true;
								}
							}
							else if (player.audioService.isPaused())
							{
								player.cacheService.setStatus(tempId, CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				// With no audio service bound there is no current track, so only the keep-cache
				// check runs.
				final int count = player.playlist.size();
				
				for (int i = 0; (i < count) && (!isCancelled()); i++)
				{
					final AudioItem tempItem = player.playlist.getItem(i);
					
					if (tempItem != null)
					{
						final String tempId = tempItem.getUri();
				
						if (player.cacheService.hasItem(tempId))
						{
							final CacheItem tempItem2 = player.cacheService.getItem(tempId);
							
							if (tempItem2.isCached())
							{
								boolean active = false;
								
								if (keepCached && Audio29515.isCached(player, tempId))
								{
									active = true;
								}
								
								if (!active)
								{
									player.cacheService.setPlayable(tempId, false);
									updated = true;
								}
							}
						}
					}
				}
			}
		}
		else if (player.playlist != null)
		{
			boolean dead = false;
			
			if (player.cacheService == null)
			{
				dead = true;
			}
		}
		
		return Boolean.valueOf(updated);
	}
	
	protected final void onCancelled()
	{
		
	}
	
	/**
	 * Runs on the UI thread. The adapter is notified only when the sync changed an entry and was
	 * not cancelled.
	 */
	protected final void onPostExecute(final Boolean result)
	{
		if (!isCancelled() && result.booleanValue())
		{	
			final ListAdapter listAdapter = player.getListAdapter();
			final BaseAdapter baseAdapter = (BaseAdapter)listAdapter;
			
			if (baseAdapter != null)
			{
				baseAdapter.notifyDataSetChanged();
			}
		}
	}
}
