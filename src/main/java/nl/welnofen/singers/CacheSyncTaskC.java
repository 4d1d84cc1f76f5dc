/*
 * Reconciles Audio29531's playlist with its cache and player services in the background. With the
 * raw AsyncTask type, the parameters are ignored and the Boolean result travels as an Object,
 * which onPostExecute casts back. The settings, the current item and the item count are captured
 * once at the start of the pass.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist item's cache entry in line with the player service. It
 * returns whether any entry changed, so the list is redrawn at most once.
 */
final class CacheSyncTaskC extends AsyncTask
{
    /**
     * Must be set before execute().
     */
    Audio29531 activity;

    /**
     * Returns TRUE only when at least one entry's playability or status was written; a download
     * start alone leaves it FALSE.
     */
    protected final Object doInBackground(final Object[] unused)
    {
        boolean dirty = false;

        // A missing playlist or cache service returns FALSE with nothing touched.
        if (null != this.activity.playlist && null != this.activity.audioCacheService)
        {
            // Both settings are read once, so every item in this pass is judged by the same
            // values.
            final boolean keepCached = PlaybackSettings.isKeepCache();
            final boolean prefetchEnabled = PlaybackSettings.isPrefetch();

            // Without a player service a pass only clears cached flags. Rows count as current only
            // when the activity's playlist is the service's one; otherwise an empty item is used.
            final boolean withPlayer = null != this.activity.audioService;
            final boolean samePlaylist = withPlayer
                    && this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            // max is fixed here, so items appended during the pass are not visited.
            final int max = this.activity.playlist.size();

            // Cancellation is checked before each item, so a cancelled pass stops between items
            // and reports only what it already changed.
            for (int i=0; i<max && !isCancelled(); i++)
            {
                final AudioItem item = this.activity.playlist.getItem(i);

                if (null != item)
                {
                    final String key = item.getUri();
                    // On its own, isCurrent can match the empty item. It is always paired with
                    // samePlaylist below, which rules that out when the playlists differ.
                    final boolean isCurrent = item.isSameAs(currentItem);

                    if (this.activity.audioCacheService.hasItem(key))
                    {
                        final CacheItem cacheItem = this.activity.audioCacheService.getItem(key);

                        // A cached entry loses that flag unless keepCached is on and its file is
                        // still there.
                        if (cacheItem.isCached() && !(keepCached && this.activity.isCached(key)))
                        {
                            // Example: with keepCached on and the file gone, !(true && false) is
                            // true, so the entry is made unplayable. With keepCached off, the flag
                            // is always cleared.
                            this.activity.audioCacheService.setPlayable(key, false);
                            dirty = true;
                        }

                        final CacheState cacheState = cacheItem.getState();

                        if (withPlayer)
                        {
                            // With prefetch on, a queued entry starts downloading only if the item
                            // is cacheable and its source is not local.
                            if (prefetchEnabled && cacheState == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getSource().isLocal())
                                {
                                    // A download start does not set dirty. A queued item that is
                                    // local or not cacheable stays queued.
                                    this.activity.audioCacheService.startDownload(key, false, false);
                                }
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A playing or streaming entry that is not the service's current
                                // track is stopped, so only the current track can stay active.
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                // Example: the player holds another playlist and this entry shows
                                // STREAMING; !samePlaylist is true, so the entry becomes STOPPED.
                                dirty = true;
                            }
                        }
                    }

                    // The current track's cache state follows the service. If the service is
                    // neither playing nor paused, the state is left as it is.
                    if (samePlaylist && isCurrent)
                    {
                        // Playing is checked first, and within it, streaming picks STREAMING over
                        // PLAYING.
                        if (this.activity.audioService.isPlaying())
                        {
                            this.activity.audioCacheService.setStatus(key, this.activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            dirty = true;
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

        return Boolean.valueOf(dirty);
    }

    /**
     * Runs on the UI thread. The adapter is refreshed only when the pass changed something and was
     * not cancelled.
     */
    protected final void onPostExecute(final Object result)
    {
        // The cast holds because doInBackground always returns a Boolean.
        if (!isCancelled() && ((Boolean)result).booleanValue())
        {
            // If there is no adapter, there is nothing to refresh.
            final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();

            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }
}
