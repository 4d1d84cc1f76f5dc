/*
 * Turns a finished track-info lookup into the info dialog. It removes dialog 3, clears the pending
 * item, fills the activity's trackInfo fields and shows dialog 2. Title and description always
 * come from the item. Null metadata blanks artist, album and year, and the Shoutcast field is
 * always blanked.
 */
package nl.welnofen.singers;

final class MetadataCallback implements TrackInfoListener {
    final Audio29477 activity;
    final AudioItem item;

    MetadataCallback(Audio29477 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio29477.clearPendingItem(activity);
        activity.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio29477.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // The finished task is dropped before dialog 2 shows.
        Audio29477.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
