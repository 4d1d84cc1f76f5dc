/*
 * Runs the same reconciliation for Audio29487, whose cache service field is cacheService and whose
 * file check is the static Audio29487.isCachedFile. The playlist is read through the host on every
 * use, so a replacement during the pass is picked up mid-loop. The player checks sit inside each
 * condition, so without a player only the unplayable rule can change an entry. The result flag
 * decides whether onPostExecute refreshes the adapter.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask to set the caching status of Audio29487's playlist properly, as the other screens'
 * cache-sync tasks do: a cached track is marked unplayable when the cache is not kept or its file
 * is gone; with the player bound, a queued track is prefetched, a stale playing or streaming mark
 * becomes stopped, and the player's current track is marked playing, streaming or paused.
 */
final class CacheSyncTaskB3 extends AsyncTask<Void, Void, Boolean> {
    //activity whose list is updated
    final Audio29487 audio;

    CacheSyncTaskB3(Audio29487 audio) {
        this.audio = audio;
    }

    @Override
    protected final Boolean doInBackground(final Void... args) {
        // listUpdated is set only by changes the list shows; starting a download leaves it false.
        boolean listUpdated = false;
        AudioService player = this.audio.audioService;
        AudioCacheService cache = this.audio.cacheService;

        // Without a playlist or a cache service nothing is changed.
        if(this.audio.playlist != null && cache != null) {
            // Both settings are read once per pass.
            boolean keep = PlaybackSettings.isKeepCache();
            boolean prefetch = PlaybackSettings.isPrefetch();
            // found is true only when the player holds our playlist; otherwise no track is current.
            boolean found = player != null && this.audio.playlist.isSamePlaylist(player.getPlaylist());
            AudioItem now = found ? player.getCurrentItem() : AudioItem.empty();

            // isCancelled() is checked for each item, so a cancel stops the loop between tracks.
            for(int i = 0; i < this.audio.playlist.size() && !isCancelled(); i++) {
                AudioItem item = this.audio.playlist.getItem(i);
                if(item == null) {
                    continue;
                }
                String tag = item.getUri();
                // playing means the player's current track in our playlist, not that audio is
                // sounding; the player's actual state is checked below.
                boolean playing = found && item.isSameAs(now);
                if(cache.hasItem(tag)) {
                    CacheItem cacheItem = cache.getItem(tag);
                    // Example: with keep off, !keep is true, so any cached entry is marked
                    // unplayable whether or not its file exists.
                    if(cacheItem.isCached() && (!keep || !Audio29487.isCachedFile(this.audio, tag))) {
                        cache.setPlayable(tag, false);
                        listUpdated = true;
                    }
                    // Prefetching and play states are handled only with the player bound.
                    CacheState cacheState = cacheItem.getState();
                    // A queued item that is local or not cacheable stays queued, even with
                    // prefetch on.
                    if(player != null && prefetch && cacheState == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getSource().isLocal()) {
                            cache.startDownload(tag, false, false);
                        }
                    }
                    else if(player != null && !playing
                            && (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)) {
                        // Without a player neither branch runs, so stale PLAYING or STREAMING
                        // marks survive such a pass.
                        cache.setStatus(tag, CacheState.STOPPED);
                        listUpdated = true;
                    }
                }
                // The current track's state comes from the player, whether or not the cache holds
                // it. Streaming wins over playing.
                if(playing) {
                    // If the player is neither playing nor paused, the current entry is left
                    // unchanged.
                    if(player.isPlaying()) {
                        cache.setStatus(tag, player.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        listUpdated = true;
                    }
                    else if(player.isPaused()) {
                        cache.setStatus(tag, CacheState.PAUSED);
                        listUpdated = true;
                    }
                }
            }
        }
        return Boolean.valueOf(listUpdated);
    }

    @Override
    protected final void onPostExecute(final Boolean listUpdated) {
        //refresh the list only if anything changed
        BaseAdapter adapt = (BaseAdapter) this.audio.getListAdapter();
        // Cancelled tasks never reach onPostExecute, so a partial pass does not refresh the list.
        if(listUpdated.booleanValue() && adapt != null) {
            adapt.notifyDataSetChanged();
        }
    }
}
