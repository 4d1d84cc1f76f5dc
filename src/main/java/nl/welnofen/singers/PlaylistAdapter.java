/*
 * Reads everything from the playlist on each getView, so setPlaylist and setCacheService only swap
 * the reference and ask the list to redraw; with no playlist the list is empty.
 */
package nl.welnofen.singers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description on the screen's row layout,
 * the current track in bold on a lighter background, and, once a cache service is known, the
 * cache state of tracks it holds.
 */
public class PlaylistAdapter extends BaseAdapter {
	/**
	 * Translucent white in ARGB; rows that are not current get 0, fully transparent.
	 */
	private static final int CURRENT_BACKGROUND = 0x60FFFFFF;

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheService cacheService;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheService(AudioCacheService cacheService) {
		this.cacheService = cacheService;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so typeface and background are set on every call, both ways, or a
		// reused row would keep an old highlight.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		// The playlist is non-null here, since getCount returns 0 without one and no row is asked
		// for.
		boolean current = playlist.isCurrentIndex(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setText(item.getTitle());
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		String description = item.getDescription();
		if (cacheService != null && cacheService.hasItem(item.getUri())) {
			// E.g. a READY track reads "description (ready)"; tracks the service does not hold
			// show the bare description.
			description += " (" + cacheService.getStatus(item.getUri()).name().toLowerCase() + ")";
		}
		((TextView) row.findViewById(android.R.id.text2)).setText(description);
		row.setBackgroundColor(current ? CURRENT_BACKGROUND : 0);
		return row;
	}
}
