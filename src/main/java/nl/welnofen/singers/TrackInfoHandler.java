/*
 * Handles fetched metadata for one Audio29483 track by removing dialog 3 and clearing the pending
 * item. It then fills the owner's info fields from the item and the metadata, resets the info
 * scroll position, marks the info dialog as shown, clears the track info task and shows dialog 2.
 */
package nl.welnofen.singers;

/**
 * Handler for successful track info fetch;
 */
final class TrackInfoHandler implements TrackInfoListener {
    final Audio29483 audio;
    final AudioItem item;

    TrackInfoHandler(Audio29483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    //track info fetch has completed;
    @Override
    public final void onResult(final TrackMetadata info) {
        this.audio.removeDialog(3);
        Audio29483.clearPendingItem(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        if(info != null) {
            this.audio.infoArtist = info.getArtist();
            this.audio.infoAlbum = info.getAlbum();
            this.audio.infoGenre = info.getGenre();
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.getUri();

        Audio29483.resetTrackInfoScrollY(this.audio);
        this.audio.infoDialogShown = true;
        Audio29483.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
