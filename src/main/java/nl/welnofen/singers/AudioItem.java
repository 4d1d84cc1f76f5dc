/*
 * An immutable value for one track: four final fields are set once in the constructor, read
 * through getters, and copied field by field into and out of a Parcel. Two items count as the same
 * track when their source and uri match. Title and description play no part, so two items with
 * different titles can still be the same track.
 */
package nl.welnofen.singers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset name or a URL), title, description and kind.
 * It travels in Bundles and intents. The credit getters (artist, album, year ...) that the
 * screens add to a shared title answer null: neither the track arrays nor the feeds name credits.
 */
public final class AudioItem implements Parcelable {
	/**
	 * The one item that empty() returns; with an empty uri it matches only another empty-uri asset
	 * in isSameAs.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", MusicSource.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final MusicSource source;

	public AudioItem(String uri, String title, String description, MusicSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public MusicSource getSource() {
		return source;
	}

	public boolean isAsset() {
		// Asks the source, so MusicSource decides which kinds count as local.
		return source.isLocal();
	}

	/**
	 * Files over HTTP may be downloaded into the cache; assets are local and live streams have
	 * no end.
	 */
	public boolean isCacheable() {
		return source == MusicSource.URL;
	}

	/**
	 * An address worth sharing: anything but a bundled asset's file name.
	 */
	public boolean hasShareableUri() {
		return !isAsset();
	}

	public String getArtist() {
		return null;
	}

	public String getAlbum() {
		return null;
	}

	public String getYear() {
		return null;
	}

	public String getGenre() {
		return null;
	}

	public String getShoutcast() {
		return null;
	}

	public String getCompany() {
		return null;
	}

	public String getLyricist() {
		return null;
	}

	public String getComposer() {
		return null;
	}

	public String getSoloists() {
		return null;
	}

	public String getEnsemble() {
		return null;
	}

	/**
	 * The same track: same address and kind.
	 */
	public boolean isSameAs(AudioItem other) {
		// A null other gives false; otherwise the kinds are compared first, then the uris by
		// content.
		return other != null && source == other.source && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls, or the same object twice, count as the same; exactly one null does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The kind is written as its enum name and read back through valueOf, so renaming a
		// MusicSource constant breaks reading.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order writeToParcel wrote them.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					MusicSource.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
