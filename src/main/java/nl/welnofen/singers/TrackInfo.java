/*
 * Mutable tag record tied to a TrackOwner. Its four text fields start as empty strings and its
 * entries start as a new empty list, so none of them is null on creation.
 */
package nl.welnofen.singers;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {

    final TrackOwner owner;
    List entries;
    String album;
    String artist;
    String genre;
    String title;

    private TrackInfo(TrackOwner owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }

    // Lets the owner class create instances.
    TrackInfo(TrackOwner owner, byte ignored) {
        this(owner);
    }
}
