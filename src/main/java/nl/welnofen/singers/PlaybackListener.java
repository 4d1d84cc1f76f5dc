/*
 * Receives the outcome of loading one item's track data. On success it hands the item and metadata
 * to showTrackInfoResult; on error codes -1 or -3 it stores the failing string in lastBadHtml.
 */
package nl.welnofen.singers;

final class PlaybackListener implements TrackLoadListener {
    final Audio29514 audioActivity;
    final AudioItem item;

    PlaybackListener(Audio29514 audio29514, AudioItem audioItem) {
        this.audioActivity = audio29514;
        this.item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        new StringBuilder("onError: ").append(i).append(" for: ").append(str);
        // Codes -3 and -1 both store str and then fall into the empty default; any other code
        // leaves lastBadHtml unchanged.
        switch (i) {
            case -3:
            case -1:
                this.audioActivity.lastBadHtml = str;
            default:
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        // On success, item and metadata are handed to showTrackInfoResult.
        this.audioActivity.showTrackInfoResult(this.item, trackMetadata);
    }
}
