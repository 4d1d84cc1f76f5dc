/*
 * Turns the player's broadcasts into updates on the screen. State changes set the play and pause
 * buttons, the seek bar, the blinking of the elapsed time and the list rows. Position broadcasts
 * move the seek bar and the elapsed time, and now-playing text and error broadcasts set the title.
 * Any broadcast is ignored unless the player holds the activity's own playlist, so playback
 * started from another screen leaves this one untouched. The receiver reads and writes the
 * activity's package-visible fields directly, such as seekBar, statusText and audioService.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Registered by the activity in onStart and unregistered in onStop. It acts only while the player
 * holds the activity's playlist.
 */
public class Audio29528$AudioServiceReceiver extends BroadcastReceiver {
	final Audio29528 activity;

	public Audio29528$AudioServiceReceiver(Audio29528 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This check runs before any action is looked at, so every branch below may use
		// audioService without a null check.
		if (!activity.isPlayingCurrentPlaylist()) {
			return;
		}
		if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
			// The STATE extra is a PlayerState name; valueOf throws for an unknown one.
			switch (PlayerState.valueOf(intent.getStringExtra("nl.welnofen.singers.extra.STATE"))) {
				case Preparing:
					// While preparing, the title comes straight from the player, and the bar goes
					// back to 0 because the new track has no position yet.
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					Audio29528.stopTimeBlink(activity);
					activity.resetSeekBar();
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					Audio29528.stopTimeBlink(activity);
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Only the paused state blinks the time; every other state calls
					// stopTimeBlink, which also leaves the view visible.
					Audio29528.startTimeBlink(activity);
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					Audio29528.stopTimeBlink(activity);
					// The title is cleared unless it already says there is no track.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
			}
			// The rows show the new state.
			((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
		} else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
			// A missing extra reads as 0, which puts the bar and the time back to the start.
			int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
			// seekBar is null after onStop until updateSeekBar or resetSeekBar finds it again, so
			// a position that arrives in that gap is dropped.
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(position);
				activity.setTimeCurrent(Audio29528.formatTime(position));
			}
		} else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String title = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
			// An empty text becomes no_track; while the player is stopped the title stays blank.
			if (title == null || title.length() == 0) {
				title = activity.getString(R.string.no_track);
			} else if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null
					&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
				title = "";
			}
			activity.setTrackTitle(title);
		} else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
			// A null message leaves the current title as it is.
			if (errorMessage != null) {
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
