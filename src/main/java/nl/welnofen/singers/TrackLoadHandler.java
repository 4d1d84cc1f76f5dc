package nl.welnofen.singers;

/**
 * Handler for track loads;
 */
final class TrackLoadHandler implements TrackLoadListener {
    final Audio29483 audio;
    final AudioItem item;

    TrackLoadHandler(Audio29483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    //on error codes -3 and -1 the tag is kept for a retry
    @Override
    public final void onError(final String tag, final int error) {
        String message = "onError: " + error + " for: " + tag;

        switch(error) {
            // Only codes -3 and -1 keep the tag in retryTag, overwriting any earlier tag. Every
            // other error code is ignored.
            case -3:
            case -1: {
                this.audio.retryTag = tag;
                break;
            }
            default: {
                break;
            }
        }
    }

    //load a track to player after getting track info;
    @Override
    public final void onLoaded(final TrackMetadata track) {
        // The loaded metadata goes to applyTrackInfoOf together with the item this handler was
        // created for.
        Audio29483.applyTrackInfoOf(this.audio, this.item, track);
    }
}
