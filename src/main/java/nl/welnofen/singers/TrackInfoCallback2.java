/*
 * Turns a track info result into the Audio29508 host's info fields and replaces dialog 3 with
 * dialog 2. It clears the pending item, fills the fields, resets the saved scroll offset and sets
 * showingTrackInfo. It clears the task reference before calling showDialog(2).
 */
package nl.welnofen.singers;

final class TrackInfoCallback2 implements TrackInfoListener {

    TrackInfoCallback2(Audio29508 host, AudioItem audioItem)
    {
        audio = host;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.removeDialog(3);

        Audio29508.clearPendingItem(audio);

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

        // Shoutcast text is always blank on this path, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        Audio29508.resetTrackInfoScrollY(audio);

        audio.showingTrackInfo = true;

        Audio29508.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio29508 audio;
}
