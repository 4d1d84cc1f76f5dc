/*
 * Handles a track info result on an Audio29513 host by removing dialog 3 and calling
 * resetTrackInfo. It takes the title and description from the item, and artist, album and year
 * from the metadata. It then refreshes the info view, sets showingTrackInfo and clears the task
 * state before opening dialog 2.
 */
package nl.welnofen.singers;

final class TrackInfoResultCallback implements TrackInfoListener {

    TrackInfoResultCallback(Audio29513 host, AudioItem audioItem)
    {
        audio = host;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.removeDialog(3);

        Audio29513.resetTrackInfo(audio);

        audio.trackInfoTitle = item.getTitle();

        // Null metadata still opens the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Shoutcast is always blanked here, even when metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        Audio29513.refreshTrackInfoView(audio);

        audio.showingTrackInfo = true;

        Audio29513.clearTrackInfoState(audio);
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio29513 audio;
}
