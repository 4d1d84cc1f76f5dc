/*
 * Background pass that reconciles the cache service's item records with the host playlist and
 * reports whether anything changed. doInBackground walks the playlist item by item. It clears the
 * playable flag on cached files and, with prefetch on, starts downloads for queued items. When the
 * playback service is present, it also resets stale active records and stamps the current item's
 * live state. onPostExecute refreshes the list adapter only when the pass changed something and
 * was not cancelled. The audio field is read on the background thread without a null check, so it
 * must be assigned before execution.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {

    CacheSyncTask3()
    {
    }

    @Override
    protected final Object doInBackground(Object[] param)
    {
        boolean cacheChanged;
        boolean cacheDisabled;
        boolean autoQueue;

        // Without a playlist or a cache service, no item is inspected and the result is false.
        if (audio.playlist == null || audio.audioCacheService == null)
        {
            cacheChanged = false;
            if (audio.playlist != null)
            {
                AudioCacheService audiocacheservice = audio.audioCacheService;
            }
        }
        else
        {
            // Both settings are read once per pass, so a change made mid-pass applies only to the
            // next run.
            cacheDisabled = PlaybackSettings.isKeepCache();
            autoQueue = PlaybackSettings.isPrefetch();

            if (audio.audioService != null)
            {
                // Current-item matching needs the service to be playing this same playlist.
                // Otherwise currentItem is an empty item, and shouldUpdateState stays false anyway
                // because isSameList is false.
                boolean isSameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                AudioItem currentItem;
                if (isSameList) {
                    currentItem = audio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = audio.playlist.size();
                int index = 0;
                cacheChanged = false;

                // isCancelled is checked before each item, so a cancel stops the pass early.
                // AsyncTask then calls onCancelled instead of onPostExecute, and the adapter is
                // not refreshed.
                for (; index < count && !isCancelled(); index++)
                {
                    AudioItem audioItem = audio.playlist.getItem(index);
                    // Null playlist entries are skipped and change nothing.
                    if (audioItem == null) {
                        continue;
                    }

                    String itemId = audioItem.getUri();
                    boolean isCurrent = audioItem.isSameAs(currentItem);

                    if (audio.audioCacheService.hasItem(itemId))
                    {
                        CacheItem cacheItem = audio.audioCacheService.getItem(itemId);

                        boolean hasLocalFile = cacheItem.isCached();

                        // A cached file loses its playable flag unless keep-cache is on and the
                        // host reports the item as cached. Example: with keep-cache off, every
                        // cached item gets setPlayable(false); with keep-cache on and isCached
                        // true, the item is left alone.
                        if (hasLocalFile && !(cacheDisabled && audio.isCached(itemId)))
                        {
                            audio.audioCacheService.setPlayable(itemId, false);
                            cacheChanged = true;
                        }

                        CacheState itemState = cacheItem.getState();

                        // With prefetch on, a QUEUED item starts downloading only if it is
                        // cacheable and its source is not local; neither case sets cacheChanged.
                        if (autoQueue && itemState == CacheState.QUEUED)
                        {
                            if (audioItem.isCacheable())
                            {
                                MusicSource extraction = audioItem.getSource();
                                if (!extraction.isLocal()) {
                                    audio.audioCacheService.startDownload(audioItem.getUri(), false, false);
                                }
                            }
                        }
                        else if (itemState == CacheState.PLAYING ||
                                 itemState == CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING record that is not the service's current item
                            // in this same playlist is set back to STOPPED.
                            boolean isActiveItem = isSameList && isCurrent;
                            if (!isActiveItem)
                            {
                                audio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    // The current item's record takes the live player state: STREAMING or PLAYING
                    // while playing, PAUSED when paused, and otherwise unchanged. This check runs
                    // even when hasItem was false for itemId.
                    boolean shouldUpdateState = isSameList && isCurrent;
                    if (shouldUpdateState)
                    {
                        boolean isMediaPlaying = audio.audioService.isPlaying();
                        if (isMediaPlaying)
                        {
                            boolean isStreaming = audio.audioService.isStreaming();
                            if (isStreaming)
                            {
                                audio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                cacheChanged = true;
                            }
                            else
                            {
                                audio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                cacheChanged = true;
                            }
                        }
                        else if (audio.audioService.isPaused())
                        {
                            audio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a playback service, only the playable-flag rule runs; download queuing
                // and state stamping are skipped.
                int count = audio.playlist.size();
                int index = 0;
                cacheChanged = false;

                for (; index < count && !isCancelled(); index++)
                {
                    AudioItem audioItem = audio.playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }

                    String itemId = audioItem.getUri();
                    if (audio.audioCacheService.hasItem(itemId))
                    {
                        CacheItem cacheItem = audio.audioCacheService.getItem(itemId);

                        boolean hasLocalFile = cacheItem.isCached();

                        if (hasLocalFile && !(cacheDisabled && audio.isCached(itemId)))
                        {
                            audio.audioCacheService.setPlayable(itemId, false);
                            cacheChanged = true;
                        }
                    }
                }
            }
        }

        // The flag is boxed because this AsyncTask is untyped; onPostExecute casts it back to
        // Boolean.
        return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean shouldNotify = (Boolean) obj;

        // notifyDataSetChanged runs on the UI thread, and only for a pass that changed a record
        // and was not cancelled.
        if (!isCancelled() && shouldNotify.booleanValue())
        {
            BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Host whose playlist, services and list adapter are read from both the background thread and
     * the UI thread.
     */
    Audio29508 audio;
}
