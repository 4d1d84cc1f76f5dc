/*
 * Brings the cache service's state in line with the playlist of Audio29530 on a background thread
 * and refreshes the list when anything changed. Each non-null item with a cache entry may be
 * marked unplayable if cached and not protected, queued for prefetch download, or stopped if still
 * playing or streaming while not the service's current track. When the audio service holds the
 * same playlist, the current item's status follows the service: STREAMING, PLAYING or PAUSED.
 * doInBackground returns a dirty flag, and onPostExecute calls notifyDataSetChanged on the list
 * adapter only when that flag is true.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncWorker extends AsyncTask
{
    /**
     * Must be non-null before execute, since doInBackground reads its fields without a null check.
     */
    Audio29530 activity;

    protected final Object doInBackground(final Object[] unused)
    {
        boolean dirty = false;

        // A missing playlist or cache service leaves dirty false, so onPostExecute does nothing.
        if (null != this.activity.playlist && null != this.activity.audioCacheService)
        {
            // Settings are read once per run; a change made while the pass is running applies from
            // the next run.
            final boolean keepCached = PlaybackSettings.isKeepCache();
            final boolean prefetchEnabled = PlaybackSettings.isPrefetch();

            if (null != this.activity.audioService)
            {
                final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // For another playlist the current item is AudioItem.empty(); the stop test below
                // checks !samePlaylist first, so every playing or streaming entry is stopped
                // regardless of isSameAs.
                final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                final int max = this.activity.playlist.size();

                // Cancellation is checked before each item; a cancelled run still returns the
                // changes it made.
                for (int i=0; i<max && !isCancelled(); i++)
                {
                    final AudioItem item = this.activity.playlist.getItem(i);

                    if (null != item)
                    {
                        final String key = item.getUri();
                        final boolean isCurrent = item.isSameAs(currentItem);

                        if (this.activity.audioCacheService.hasItem(key))
                        {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(key);

                            // A cached entry stays playable only when keep-cache is on and
                            // isItemProtected accepts the key. With keep-cache off, every cached
                            // entry is marked unplayable and dirty is set each time.
                            if (cacheItem.isCached() && !(keepCached && this.activity.isItemProtected(key)))
                            {
                                this.activity.audioCacheService.setPlayable(key, false);
                                dirty = true;
                            }

                            final CacheState cacheState = cacheItem.getState();

                            // A queued entry downloads only if prefetch is on, the item is
                            // cacheable and its source is not local. Starting a download does not
                            // set dirty.
                            if (prefetchEnabled && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getSource().isLocal())
                                {
                                    this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // This runs even when hasItem found no entry for the key. A current track
                        // that is neither playing nor paused is left as it was.
                        if (samePlaylist && isCurrent)
                        {
                            // The current track in the service should match the current track in the cache
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    dirty = true;
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With no audio service only the playability pass runs: no status changes and no
                // downloads.
                final int max = this.activity.playlist.size();

                for (int i=0; i<max && !isCancelled(); i++)
                {
                    final AudioItem item = this.activity.playlist.getItem(i);

                    if (null != item)
                    {
                        final String key = item.getUri();

                        if (this.activity.audioCacheService.hasItem(key))
                        {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(key);

                            if (cacheItem.isCached() && !(keepCached && this.activity.isItemProtected(key)))
                            {
                                this.activity.audioCacheService.setPlayable(key, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask carries its result as an Object.
        return new Boolean(dirty);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(final Object result)
    {
        // The cast holds because the single return in doInBackground always yields a Boolean.
        final Boolean dirty = (Boolean)result;

        // The refresh is skipped if the task was cancelled or no adapter is set.
        if (!isCancelled() && dirty.booleanValue())
        {
            final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();

            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }
}
