/*
 * Reads tags from an audio asset off the main thread and delivers them to a TrackInfoListener.
 * doInBackground copies its arguments into an AssetFileDescriptor array, and extractMetadata reads
 * the first one through MediaMetadataRetriever. onPostExecute then hands the TrackMetadata to the
 * listener unless the task was cancelled. Cancelling also drops the listener, so a late result is
 * not delivered.
 */
package nl.welnofen.singers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;

public final class MetadataLoader extends android.os.AsyncTask implements Cancellable {
    private TrackInfoListener listener;

    public MetadataLoader(final TrackInfoListener listener) {
        this.listener = listener;
    }

    private static TrackMetadata extractMetadata(final AssetFileDescriptor... fileDescriptor) {
        final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and a null one goes straight to the empty result.
        final AssetFileDescriptor afd = fileDescriptor[0];
        if (afd != null) {
            try {
                // The offset and length limit reading to the asset's slice of a possibly larger
                // file.
                metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                return new TrackMetadataBuilder()
                        .title(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            }
            catch (final IllegalArgumentException e) {
                // A failed read falls through to TrackMetadata.empty(), so the caller gets empty
                // metadata instead of an exception.
                e.printStackTrace();
            }
            catch (final RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                // The finally block releases the retriever on every path through the try,
                // including the successful return.
                try {
                    metaRetriever.release();
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final Object doInBackground(final Object[] array) {
        // A caller's execute(afd) on this raw task hands over an Object[], not an
        // AssetFileDescriptor[], so the descriptors are copied rather than cast.
        return extractMetadata(Arrays.copyOf(array, array.length, AssetFileDescriptor[].class));
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final TrackMetadata metadata = (TrackMetadata)o;
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onResult(metadata);
        }
    }
}
