/*
 * Single-method callback that StreamInfoLoader calls from onPostExecute.
 */
package nl.welnofen.singers;

/**
 * Receives the tags of a track read by MetadataLoader or StreamInfoLoader; TrackMetadata.empty()
 * when none could be read.
 */
public interface TrackInfoListener {
    void onResult(TrackMetadata metadata);
}
