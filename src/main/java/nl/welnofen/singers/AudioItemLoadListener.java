/*
 * Handles the result of loading one track for an Audio29513 host. A successful load passes the
 * bound item and its metadata to Audio29513.applyTrackMetadata. Error codes -3 and -1 store the
 * reason in lastBadHtml.
 */
package nl.welnofen.singers;

final class AudioItemLoadListener implements TrackLoadListener {

    AudioItemLoadListener(Audio29513 host, AudioItem audioItem)
    {
        audio = host;
        item = audioItem;
    }

    @Override
    public final void onError(String reason, int extra)
    {
        String message = "onError: " + extra + " for: " + reason;

        // Any other error code leaves lastBadHtml unchanged.
        switch (extra) {

            case -3:
            case -1:
                // remember what failed for these two error codes
                audio.lastBadHtml = reason;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        Audio29513.applyTrackMetadata(audio, item, metadata);
    }

    final AudioItem item;
    final Audio29513 audio;
}
