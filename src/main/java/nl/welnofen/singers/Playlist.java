/*
 * Tracks are addressed by list index, while play order maps positions to indexes: next and
 * previous step through positions and translate them with playOrder, which follows order only in
 * SHUFFLE mode. order starts as the identity, so switching to SHUFFLE without calling shuffle
 * keeps list order. Three comparisons differ in strictness: isSamePlaylist by id, sameAs by
 * identity, deepEquals by tracks and order.
 */
package nl.welnofen.singers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order (the list order, or a shuffled
 * one), a repeat mode and the player state last seen for it. A screen, its playlist manager and
 * AudioService share one instance. Its id reads "folder/name": bundled tracks live in that asset
 * folder.
 */
public final class Playlist {
	final String id;
	final List<AudioItem> items;
	String name;
	String description;
	String category;
	String author;
	String coverArt;
	String date;
	String owner;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	/** Positions in play order: order[k] is the index of the k-th track to play. */
	int[] order;
	int currentIndex = -1;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// The list is copied, so later changes to the caller's list do not reach this playlist.
		this.items = new ArrayList<AudioItem>(items);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * True when the track types name a feed, which the playlist manager must expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// Walks pairs up to the shorter array; a feed entry with an empty file does not count, and
		// an unknown type word throws from fromWord.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (MusicSource.fromWord(types[i]) == MusicSource.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares its playlist with the service's. Comparisons read only
	 * immutable ids and items, so there is nothing to settle first.
	 */
	public static void checkState() {
	}

	public String getId() {
		return id;
	}

	/**
	 * The asset folder: the first part of the id, or "" when the id has none.
	 */
	public String getFolder() {
		int slash = id.indexOf('/');
		// E.g. "rock/best" gives "rock"; a leading slash, as in "/best", also gives "".
		return slash > 0 ? id.substring(0, slash) : "";
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public String getDate() {
		return date;
	}

	public String getOwner() {
		return owner;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The track at index, or null outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Out of range clears the current track, e.g. 5 on a three-track list gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, so no row matches when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/**
	 * Draws a new play order. The current track stays first, so the tracks after it are the ones
	 * that change.
	 */
	public void shuffle() {
		// With no current track every index goes into rest, and the whole order is drawn anew.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		// E.g. five tracks with current 2: rest [0, 1, 3, 4] might shuffle to [4, 0, 3, 1], giving
		// order [2, 4, 0, 3, 1].
		int k = 0;
		if (isValidIndex(currentIndex)) {
			order[k++] = currentIndex;
		}
		for (int index : rest) {
			order[k++] = index;
		}
	}

	/**
	 * Moves to the next track in play order. A track that ended is repeated under ONE_TRACK;
	 * past the last track the list starts again when the user asked or under ALL_TRACKS, and
	 * otherwise stays on the last track. Returns false when there is nothing more to play.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only a track that completed; a user skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track playPosition is -1, so the first track in play order comes next.
		int position = playPosition() + 1;
		if (position >= items.size()) {
			// E.g. three tracks in SEQUENTIAL, current 2: on COMPLETED with repeat OFF this
			// returns false and keeps index 2; under ALL_TRACKS, or on a user skip, it wraps to 0.
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first comes the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track this is -2, which also wraps to the last track.
		int position = playPosition() - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = playOrder(position);
		return true;
	}

	/**
	 * The position of the current track in play order, -1 when there is none.
	 */
	private int playPosition() {
		// In SEQUENTIAL this finds currentIndex itself; in SHUFFLE it searches order for it.
		for (int k = 0; k < items.size(); k++) {
			if (playOrder(k) == currentIndex) {
				return k;
			}
		}
		return -1;
	}

	private int playOrder(int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * The same playlist: the same id, whatever tracks an expansion gave it.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * The very same instance.
	 */
	public boolean sameAs(Object other) {
		return this == other;
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean deepEquals(Playlist other) {
		// Modes must match too, so the same tracks in SEQUENTIAL and SHUFFLE differ even when
		// order is the identity.
		if (other == null || other.items.size() != items.size() || other.playlistMode != playlistMode) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		// order is compared only under SHUFFLE, since SEQUENTIAL ignores it.
		return playlistMode == PlaylistMode.SEQUENTIAL || Arrays.equals(order, other.order);
	}
}
