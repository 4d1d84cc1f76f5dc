/*
 * Immutable: every field is final and set once in the package-private constructor, which
 * TrackMetadataBuilder calls for tag results with the status fields left null or 0.
 */
package nl.welnofen.singers;

/**
 * The result of a track-info load: the tags of a file (title, artist, album, year, genre), or the
 * status of a live stream as its SHOUTcast server reports it (status, listeners, bitrate and the
 * song now playing, which is the title). What a load did not give is null or 0. empty() is one
 * shared instance, and callers tell "no metadata" by comparing with it.
 */
public final class TrackMetadata {
    /**
     * Every string is null and every count 0; since callers compare by identity, a freshly built
     * all-null instance does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(null, null, null, null, null, null, 0, 0, 0, 0, 0, 0);

    /** The title tag, or the song a live stream is playing ("" when the server names none). */
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** The status line the stream's server gave; null for tags. */
    public final String shoutcast;
    /** No loader reads a description, so this is null; the dialogs take the item's own. */
    public final String description = null;

    private final String genre;
    private final int status;
    private final int currentListeners;
    private final int listenerLimit;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * The order is title, artist, album, year, genre, shoutcast, then status, current listeners,
     * unique listeners, peak listeners, max listeners and bitrate; the six ints are positional, so
     * the compiler cannot catch a swapped pair.
     */
    TrackMetadata(final String title, final String artist, final String album, final String year,
            final String genre, final String shoutcast, final int status, final int currentListeners,
            final int listenerLimit, final int peakListeners, final int maxListeners, final int bitrate) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.shoutcast = shoutcast;
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }

    public String getSongTitle() {
        return title;
    }

    /** Non-zero while the stream is on the air. */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /** The figure shown after the current listeners: the server's count of unique listeners. */
    public int getListenerLimit() {
        return listenerLimit;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }
}
