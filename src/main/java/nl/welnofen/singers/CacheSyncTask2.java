/*
 * Walks an Audio29483 playlist on a background thread and brings each track's cache-service entry
 * in line with the settings and the player. It clears cached flags, starts downloads for queued
 * tracks when isPrefetch is on, stops stale PLAYING or STREAMING entries, and writes the current
 * track's STREAMING, PLAYING or PAUSED state. doInBackground reports whether any entry changed.
 * onPostExecute then refreshes the list adapter on the UI thread. The audio field must be assigned
 * before execute().
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask to set playlist caching status properly;
 */
final class CacheSyncTask2 extends AsyncTask<Void, Void, Boolean> {
    //activity whose list is updated
    Audio29483 audio;

    @Override
   	protected final Boolean doInBackground(final Void... args) {
        // Becomes true on any setPlayable or setStatus call; starting a download alone leaves it
        // unchanged.
        boolean listUpdated = false;

        // Without a playlist or a cache service nothing is checked and the result is false.
        if(this.audio.playlist != null && this.audio.cacheService != null) {
            boolean trim = PlaybackSettings.isKeepCache();
            boolean preserve = PlaybackSettings.isPrefetch();

            if(this.audio.audioService != null) {
                // found is true only when the player holds the same playlist. Otherwise now is
                // AudioItem.empty(), and the status writes below that need found are skipped.
                boolean found = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem now = found ? this.audio.audioService.getCurrentItem() : AudioItem.empty();

                int len = this.audio.playlist.size();
                // isCancelled is checked per item, so a cancel ends the loop early and the refresh
                // in onPostExecute is skipped.
                for(int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if(item != null) {
                        String tag = item.getUri();
                        boolean playing = item.isSameAs(now);
                        if(this.audio.cacheService.hasItem(tag)) {
                            CacheItem cacheItem = this.audio.cacheService.getItem(tag);
                            if(cacheItem.isCached()) {
                                // The cached flag is cleared unless trimming is on and isCachedFile
                                // holds for the tag.
                                if(!trim || !Audio29483.isCachedFile(this.audio, tag)) {
                                    this.audio.cacheService.setPlayable(tag, false);
                                    listUpdated = true;
                                }
                            }

                            //handle queued tracks, and reset playing/streaming flags of tracks
                            //that are not the current one
                            CacheState cacheState = cacheItem.getState();
                            // Example: with prefetch on, a QUEUED entry whose item is cacheable
                            // and whose source is not local gets startDownload(uri, false, false).
                            // A local or non-cacheable item is left queued.
                            if(preserve && cacheState == CacheState.QUEUED) {
                                if(item.isCacheable()) {
                                    if(item.getSource().isLocal() == false) {
                                        this.audio.cacheService.startDownload(item.getUri(), false, false);
                                    }
                                }
                            }
                            else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Besides non-current tracks, any PLAYING or STREAMING entry is
                                // reset to STOPPED when the player holds a different playlist
                                // (found false).
                                if(!found || !playing) {
                                    this.audio.cacheService.setStatus(tag, CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // This runs even when the cache service has no entry for the tag. A
                        // current track whose player is neither playing nor paused keeps its
                        // state.
                        if(found && playing) {
                            if(this.audio.audioService.isPlaying()) {
                                if(this.audio.audioService.isStreaming()) {
                                    this.audio.cacheService.setStatus(tag, CacheState.STREAMING);
                                    listUpdated = true;
                                }
                                else {
                                    this.audio.cacheService.setStatus(tag, CacheState.PLAYING);
                                    listUpdated = true;
                                }
                            }
                            else if(this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(tag, CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            else {
                //no player service bound; only reset cached flags
                int len = this.audio.playlist.size();
                for(int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if(item != null) {
                        String tag = item.getUri();
                        if(this.audio.cacheService.hasItem(tag)) {
                            if(this.audio.cacheService.getItem(tag).isCached()) {
                                if(!trim || !Audio29483.isCachedFile(this.audio, tag)) {
                                    this.audio.cacheService.setPlayable(tag, false);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            listUpdated = false;
        }

        return Boolean.valueOf(listUpdated);
   	}

    /**
     * Empty; a cancelled run changes nothing on the UI thread.
     */
    @Override
   	protected final void onCancelled() {
    }

    @Override
   	protected final void onPostExecute(final Boolean listUpdated) {
   		//refresh the list only if the task was not cancelled
        if(!isCancelled() && listUpdated.booleanValue()) {
            // The adapter must be a BaseAdapter, or the cast throws. notifyDataSetChanged redraws
            // rows from the states just written.
            BaseAdapter adapt = (BaseAdapter) this.audio.getListAdapter();
            if(adapt != null) {
                adapt.notifyDataSetChanged();
            }
        }
   	}
}
