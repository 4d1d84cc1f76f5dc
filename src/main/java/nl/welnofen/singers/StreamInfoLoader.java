/*
 * Runs as an AsyncTask: doInBackground builds the result from the retriever's tags off the main
 * thread, and onPostExecute passes it to the listener given at construction. onCancelled drops
 * that listener, and onPostExecute checks both the cancel flag and the listener, so a cancelled
 * load reports nothing.
 */
package nl.welnofen.singers;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file in the background, through MediaMetadataRetriever on its
 * URL, and reports them unless cancelled; TrackMetadata.empty() when they can't be read.
 */
public final class StreamInfoLoader extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {
    private TrackInfoListener listener;

    public StreamInfoLoader(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final String... urls) {
        final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, with an empty header map; an empty array throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch turns into
            // TrackMetadata.empty().
            metaRetriever.setDataSource(urls[0], new HashMap<String, String>());
            // A missing artist tag falls back to the album-artist tag; when both are missing,
            // artist stays null.
            final String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackMetadataBuilder()
                    .title(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist
                            : metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .genre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        }
        catch (final RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
        finally {
            try {
                // Runs on success and on failure, so the retriever is freed on both paths; a
                // failing release is printed and does not replace the result.
                metaRetriever.release();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener on cancel keeps later results from reaching it.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata) {
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onResult(metadata);
        }
    }
}
