/*
 * Collects playlist settings and track entries through chained setters, then build turns them into
 * a Playlist. Each entry is an array of file, title, description and type. build walks the entries
 * in order: an ordinary entry becomes one AudioItem, and a feed entry is replaced by the tracks
 * readFeed parses from it. The volatile state and connection fields are shared between the thread
 * running build and any thread calling cancel. cancel marks the task cancelled and disconnects the
 * feed being read, so a blocked read fails at once.
 */
package nl.welnofen.singers;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from the four track arrays (files, titles, descriptions, types). Each "feed"
 * entry is an RSS 2.0 podcast feed read over HTTP and replaced by one track per item, from the
 * item's enclosure, title and description. A screen builds playlists without feeds on its own;
 * its playlist manager expands the others on a worker thread, where the build can be cancelled.
 */
public final class PlaylistExpander {
	/**
	 * Used for both the connect and the read timeout of a feed request, so a silent server holds
	 * up a build for at most 15 seconds in each phase.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private String id;
	private String name;
	private String description;
	private String category;
	private String author;
	private String coverArt;
	private String date;
	private String owner;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Filled by addTracks in call order. Each array holds file, title, description and type at
	 * indexes 0 to 3, the positions build reads.
	 */
	private final List<String[]> entries = new ArrayList<String[]>();

	/**
	 * Written by build and by cancel, which may run on another thread; being volatile, the build
	 * loop sees a cancel at its next check.
	 */
	private volatile TaskState state = TaskState.PENDING;
	/**
	 * The feed connection open at this moment, null between feeds. cancel copies it into a local
	 * first, so a reset to null between its check and its disconnect cannot reach the disconnect.
	 */
	private volatile HttpURLConnection connection;

	public PlaylistExpander(Context context) {
	}

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander setId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistExpander setCoverArt(String coverArt) {
		this.coverArt = coverArt;
		return this;
	}

	public PlaylistExpander setDate(String date) {
		this.date = date;
		return this;
	}

	/**
	 * The class name of the screen that owns the playlist.
	 */
	public PlaylistExpander setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	public PlaylistExpander setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	/**
	 * Adds the tracks of four parallel string-array resources.
	 */
	public PlaylistExpander setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		return addTracks(context.getResources().getStringArray(filesResId),
				context.getResources().getStringArray(titlesResId),
				context.getResources().getStringArray(descriptionsResId),
				context.getResources().getStringArray(typesResId));
	}

	/**
	 * Adds one entry per file; a missing title or description counts as empty.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		// The files array sets the count, and shorter titles or descriptions arrays give empty
		// strings: three files with two titles leave the third track titled "".
		for (int i = 0; i < files.length; i++) {
			entries.add(new String[] {files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "", types[i]});
		}
		return this;
	}

	/**
	 * Returns the playlist, or null when it was cancelled or a feed could not be read.
	 */
	public Playlist build() {
		// Set before the loop, so isRunning stays true through the whole expansion, network reads
		// included.
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (String[] entry : entries) {
				// Checked before each entry, so a cancel takes effect at the next entry. A feed
				// already being read is stopped through its connection instead.
				if (isCancelled()) {
					return null;
				}
				MusicSource kind = MusicSource.fromWord(entry[3]);
				// A feed entry adds zero or more tracks in feed order. Only its file field, the
				// feed address, is used; its title and description are dropped.
				if (kind == MusicSource.FEED) {
					items.addAll(readFeed(entry[0]));
				} else {
					items.add(new AudioItem(entry[0], entry[1], entry[2], kind));
				}
			}
		} catch (IOException | XmlPullParserException e) {
			// A cancel disconnects the feed, which usually surfaces here as an IOException.
			// Keeping CANCELLED lets callers tell a cancel from a failure.
			if (!isCancelled()) {
				state = TaskState.FAILED;
			}
			return null;
		}
		// A cancel made after the last entry was handled still discards the result.
		if (isCancelled()) {
			return null;
		}
		Playlist playlist = new Playlist(id, items);
		playlist.name = name;
		playlist.description = description;
		playlist.category = category;
		playlist.author = author;
		playlist.coverArt = coverArt;
		playlist.date = date;
		playlist.owner = owner;
		playlist.source = source;
		playlist.playlistMode = playlistMode;
		playlist.repeatMode = repeatMode;
		if (playlistMode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Stops a build: a feed being read is cut off and build returns null.
	 */
	public void cancel() {
		// The state is set before the disconnect, so when the disconnect makes readFeed throw,
		// build already sees CANCELLED and does not mark FAILED.
		state = TaskState.CANCELLED;
		HttpURLConnection current = connection;
		if (current != null) {
			current.disconnect();
		}
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
		HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
		// Published before any network call, so cancel can cut off the connect as well as the
		// read.
		connection = http;
		try {
			http.setConnectTimeout(TIMEOUT_MILLIS);
			http.setReadTimeout(TIMEOUT_MILLIS);
			// Any status other than 200 fails the whole build instead of skipping this one feed.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Feed " + feedUrl + " answered " + http.getResponseCode());
			}
			InputStream in = http.getInputStream();
			try {
				return parseFeed(in);
			} finally {
				in.close();
			}
		} finally {
			// Cleared before the disconnect, so a later cancel never touches a finished
			// connection.
			connection = null;
			http.disconnect();
		}
	}

	/**
	 * One track per RSS item that has an enclosure.
	 */
	private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the XML declaration or the byte
		// order mark.
		parser.setInput(in, null);
		List<AudioItem> items = new ArrayList<AudioItem>();
		boolean inItem = false;
		String title = "";
		String text = "";
		String enclosure = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// getName is null for text events, and the comparisons below accept that because the
			// literals are the receivers.
			String tag = parser.getName();
			if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
				inItem = true;
				title = "";
				text = "";
				enclosure = null;
			} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
				title = parser.nextText().trim();
			} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
				text = parser.nextText().trim();
			} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
				// Only the url attribute is kept, and a later enclosure in the same item replaces
				// an earlier one.
				enclosure = parser.getAttributeValue(null, "url");
			} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
				inItem = false;
				// An item with no enclosure URL, or an empty one, adds nothing: a feed of 10 items
				// with 2 text-only items gives 8 tracks.
				if (enclosure != null && enclosure.length() > 0) {
					items.add(new AudioItem(enclosure, title, text, MusicSource.URL));
				}
			}
		}
		return items;
	}
}
