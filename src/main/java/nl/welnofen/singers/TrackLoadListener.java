/*
 * Two-step contract: a caller that cares about failures must keep onError's URL until onLoaded, as
 * TrackInfoListener5 does.
 */
package nl.welnofen.singers;

/**
 * Receives the status of a live stream read by RingtoneLoader. A failure first reports
 * onError with the stream's URL and RingtoneLoader.ERROR_UNREADABLE (-1) or
 * RingtoneLoader.ERROR_UNPARSABLE (-3), then onLoaded with TrackMetadata.empty().
 */
public interface TrackLoadListener {
    void onError(String url, int code);

    void onLoaded(TrackMetadata metadata);
}
