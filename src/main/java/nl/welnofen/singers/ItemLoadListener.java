/*
 * Handles loading one AudioItem for an Audio29508 host. Success hands the item and metadata to
 * finishMetadataLoad. Error codes -3 and -1 record the reason in lastBadHtml, and other codes
 * change nothing.
 */
package nl.welnofen.singers;

final class ItemLoadListener implements TrackLoadListener {

    ItemLoadListener(Audio29508 host, AudioItem audioItem)
    {
        audio = host;
        item = audioItem;
    }

    @Override
    public final void onError(String reason, int extra)
    {
        String message = "onError: " + extra + " for: " + reason;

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
        audio.finishMetadataLoad(item, metadata);
    }

    final AudioItem item;
    final Audio29508 audio;
}
