/*
 * Receives one item's track metadata and fills Audio29514's info fields before showing dialog 2.
 * The title comes from the item; artist, album and year come from the metadata. Dialog 3 is closed
 * and the pending item cleared first.
 */
package nl.welnofen.singers;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio29514 audioActivity;
    final AudioItem item;

    TrackInfoLoadListener(Audio29514 audio29514, AudioItem audioItem) {
        this.audioActivity = audio29514;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.audioActivity.removeDialog(3);
        Audio29514.clearPendingItem(this.audioActivity);
        this.audioActivity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackMetadata != null) {
            this.audioActivity.trackInfoArtist = trackMetadata.getArtist();
            this.audioActivity.trackInfoAlbum = trackMetadata.getAlbum();
            this.audioActivity.trackInfoYear = trackMetadata.getYear();
        } else {
            this.audioActivity.trackInfoArtist = "";
            this.audioActivity.trackInfoAlbum = "";
            this.audioActivity.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, and the description comes from the item rather
        // than the metadata.
        this.audioActivity.trackInfoShoutcast = "";
        this.audioActivity.trackInfoDescription = this.item.getDescription();
        // The scroll reset and showingTrackInfo are set before dialog 2 opens.
        Audio29514.resetTrackInfoScrollY(this.audioActivity);
        this.audioActivity.showingTrackInfo = true;
        // The task reference is cleared only after every field is written, just before the dialog
        // opens.
        Audio29514.clearTrackInfoTask(this.audioActivity);
        this.audioActivity.showDialog(2);
    }
}
