/*
 * Each constant carries its lower-case word, and fromWord matches a word while ignoring case and
 * surrounding spaces.
 */
package nl.welnofen.singers;

/**
 * The kind of a track, named by the words of the track_types arrays: a bundled asset, an audio
 * file over HTTP, a live stream, or a podcast feed that expands into tracks.
 */
public enum MusicSource {
	ASSET("asset"), URL("url"), LIVE("live"), FEED("feed");

	private final String word;

	MusicSource(String word) {
		this.word = word;
	}

	/**
	 * The kind for a word of a track_types array; an unknown word is an error in the data.
	 */
	public static MusicSource fromWord(String word) {
		for (MusicSource source : values()) {
			// E.g. " Live " gives LIVE; null matches no word and ends in the exception below.
			if (source.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
				return source;
			}
		}
		throw new IllegalArgumentException("Unknown track type: " + word);
	}

	public boolean isLiveStream() {
		return this == LIVE;
	}

	/**
	 * True when the audio is bundled with the app, so there is nothing to download.
	 */
	public boolean isLocal() {
		return this == ASSET;
	}
}
