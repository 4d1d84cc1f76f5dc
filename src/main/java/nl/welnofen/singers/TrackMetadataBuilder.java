/*
 * Each setter stores its value and returns the builder for chaining, and a second call to the same
 * setter overwrites the first. build may be called more than once and makes a new TrackMetadata
 * each time.
 */
package nl.welnofen.singers;

/**
 * Builds the TrackMetadata of a file's tags; any value may be null.
 */
public final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String genre;

    public TrackMetadataBuilder title(final String title) {
        this.title = title;
        return this;
    }

    public TrackMetadataBuilder artist(final String artist) {
        this.artist = artist;
        return this;
    }

    public TrackMetadataBuilder album(final String album) {
        this.album = album;
        return this;
    }

    public TrackMetadataBuilder year(final String year) {
        this.year = year;
        return this;
    }

    /**
     * Accepted for MetadataLoader's sake; no track-info dialog shows a duration, so it is not kept.
     */
    public TrackMetadataBuilder duration(final String duration) {
        return this;
    }

    public TrackMetadataBuilder genre(final String genre) {
        this.genre = genre;
        return this;
    }

    public TrackMetadata build() {
        // The status fields are null or 0, so a tag result reads as status 0, and it is never the
        // EMPTY instance even when every tag is null.
        return new TrackMetadata(title, artist, album, year, genre, null, 0, 0, 0, 0, 0, 0);
    }
}
