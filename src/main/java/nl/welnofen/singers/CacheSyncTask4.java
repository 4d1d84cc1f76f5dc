/*
 * Runs in the background for Audio29513. It goes through each playlist item's cache entry and
 * corrects it against the files and the player's state, then refreshes the list adapter on the UI
 * thread when any entry changed. If a player is bound, queued downloads may start, entries left as
 * PLAYING or STREAMING for other items become STOPPED, and the current item's status follows the
 * player. If no player is bound, only cached flags are checked. audioActivity has to be set before
 * execute, and each item is processed only while the task is not cancelled.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {
    Audio29513 audioActivity;

    // Brings the cache entries of the playlist in line with the player; returns whether anything changed.
    @Override
    protected final Object doInBackground(Object... objects) {
        boolean changed = false;
        // A missing playlist or cache service makes the task return false with no changes.
        if (!(this.audioActivity.playlist == null || this.audioActivity.audioCacheService == null)) {
            boolean checkFiles = PlaybackSettings.isKeepCache();
            boolean resumeQueued = PlaybackSettings.isPrefetch();
            int count;
            if (this.audioActivity.audioService != null) {
                boolean samePlaylist = this.audioActivity.playlist.isSamePlaylist(this.audioActivity.audioService.getPlaylist());
                // If the player holds a different playlist, items are compared against
                // AudioItem.empty() rather than the player's current item.
                AudioItem currentItem = samePlaylist ? this.audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                count = this.audioActivity.playlist.size();
                int index = 0;
                // Cancellation ends the loop at the next item; changes already made are kept.
                while (index < count && !isCancelled()) {
                    AudioItem item = this.audioActivity.playlist.getItem(index);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.audioActivity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.audioActivity.audioCacheService.getItem(key);
                            // A cached entry loses its flag whenever checkFiles is off, or when
                            // isCachedFile returns false for the key.
                            if (cacheItem.isCached() && !(checkFiles && Audio29513.isCachedFile(this.audioActivity, key))) {
                                this.audioActivity.audioCacheService.setPlayable(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // With prefetch on, a QUEUED entry begins downloading if its item is
                            // cacheable and not from a local source. Starting a download does not
                            // count as a change.
                            if (resumeQueued && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal()) {
                                    this.audioActivity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.audioActivity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Applies even when the cache service had no entry for the key. The status
                        // becomes STREAMING or PLAYING while playing, PAUSED while paused, and is
                        // untouched otherwise.
                        if (samePlaylist && isCurrent) {
                            if (this.audioActivity.audioService.isPlaying()) {
                                if (this.audioActivity.audioService.isStreaming()) {
                                    this.audioActivity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audioActivity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audioActivity.audioService.isPaused()) {
                                this.audioActivity.audioCacheService.setStatus(key, CacheState.PAUSED);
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
                        if (this.audioActivity.audioCacheService.hasItem(key) && this.audioActivity.audioCacheService.getItem(key).isCached()
                                && !(checkFiles && Audio29513.isCachedFile(this.audioActivity, key))) {
                            this.audioActivity.audioCacheService.setPlayable(key, false);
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
        // Nothing is redrawn after cancellation or when no entry changed, and a null adapter is
        // skipped.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.audioActivity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
