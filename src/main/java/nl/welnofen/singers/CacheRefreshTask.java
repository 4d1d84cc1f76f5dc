/*
 * Runs in the background for Audio29514. It walks the playlist and brings each item's cache entry
 * in line with the files and with the player, then tells the list adapter on the UI thread if
 * anything changed. With a player bound, it can also start queued downloads, stop entries still
 * marked PLAYING or STREAMING, and write the current item's play state. Without a player, only the
 * cached-flag check runs. audioActivity must be set before execute, and cancellation is checked
 * before each item.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Audio29514 audioActivity;

    // Brings the cache entries of the playlist in line with the player; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object... objects) {
        boolean changed = false;
        // With no playlist or no cache service, the task reports false and changes nothing.
        if (!(this.audioActivity.playlist == null || this.audioActivity.cacheService == null)) {
            boolean checkFiles = PlaybackSettings.isKeepCache();
            boolean resumeQueued = PlaybackSettings.isPrefetch();
            int count;
            if (this.audioActivity.audioService != null) {
                // When the two playlists differ, the current item is compared against
                // AudioItem.empty() instead of the player's item.
                boolean samePlaylist = this.audioActivity.playlist.isSamePlaylist(this.audioActivity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? this.audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                count = this.audioActivity.playlist.size();
                int index = 0;
                // The loop stops early once the task is cancelled; entries already changed stay
                // changed.
                while (index < count && !isCancelled()) {
                    AudioItem item = this.audioActivity.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.audioActivity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = this.audioActivity.cacheService.getItem(key);
                            // A cached entry loses its flag whenever checkFiles is off, or when
                            // isCached returns false for the key.
                            if (cacheItem.isCached() && !(checkFiles && this.audioActivity.isCached(key))) {
                                this.audioActivity.cacheService.setPlayable(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // With prefetch on, a QUEUED entry starts downloading, but only for a
                            // cacheable item whose source is not local. This branch does not set
                            // changed.
                            if (resumeQueued && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal()) {
                                    this.audioActivity.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.audioActivity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not hasItem was true for the key. It writes STREAMING or
                        // PLAYING while playing, PAUSED while paused, and leaves the status alone
                        // otherwise.
                        if (samePlaylist && isCurrent) {
                            if (this.audioActivity.audioService.isPlaying()) {
                                if (this.audioActivity.audioService.isStreaming()) {
                                    this.audioActivity.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audioActivity.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audioActivity.audioService.isPaused()) {
                                this.audioActivity.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    index++;
                }
            } else {
                count = this.audioActivity.playlist.size();
                int index = 0;
                while (index < count && !isCancelled()) {
                    AudioItem item = this.audioActivity.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.audioActivity.cacheService.hasItem(key) && this.audioActivity.cacheService.getItem(key).isCached()
                                && !(checkFiles && this.audioActivity.isCached(key))) {
                            this.audioActivity.cacheService.setPlayable(key, false);
                            changed = true;
                        }
                    }
                    index++;
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // A cancelled run, or one that changed nothing, leaves the adapter alone. A null adapter
        // is skipped.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.audioActivity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
