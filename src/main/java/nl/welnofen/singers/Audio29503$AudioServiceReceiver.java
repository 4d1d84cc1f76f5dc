/*
 * Turns the four playback broadcasts from AudioService into updates on the owning Audio29503.
 * State changes switch the play/pause buttons, seek bar, elapsed time and blink ticker. Position
 * changes move the bar and the time. Now-playing text and error broadcasts set the title line.
 * Every branch sits behind the isPlayingPlaylist check, and after any state change the list
 * adapter is told to redraw its rows.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Relays playback broadcasts from AudioService to the activity's controls. Registered in onStart
 * and removed in onStop.
 */
public class Audio29503$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The owning activity. The receiver reads its package-private fields (audioService, seekBar,
	 * statusText) directly and calls its update methods, so those members must stay visible within
	 * the package.
	 */
	final Audio29503 audio;

	public Audio29503$AudioServiceReceiver(Audio29503 audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// All broadcasts are ignored unless the service is playing this activity's playlist.
		if (audio.isPlayingPlaylist()) {
			if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
				// valueOf throws on a missing or unknown state name.
				PlayerState playerState = PlayerState.valueOf(stateName);
				switch (playerState) {
				// Preparing already shows the pause button, and resets position and time to zero.
				case Preparing:
					if (audio.audioService != null) {
						String trackTitle = audio.audioService.getNowPlayingText();
						audio.setTrackTitle(trackTitle);
					}
					audio.updatePlayPauseButtons(true);
					audio.stopProgressTicker();
					if (audio.seekBar != null) {
						audio.seekBar.setProgress(0);
					}
					audio.setCurrentTime("0:00");
					break;
				// Playing reads position and duration from the service again through
				// refreshSeekBar, which also starts the once-per-second progress loop while the
				// service is playing, and it ends any pause blink.
				case Playing:
					audio.refreshSeekBar();
					audio.updatePlayPauseButtons(true);
					audio.stopProgressTicker();
					break;
				// Paused starts the blink ticker. The progress loop stops by itself, because
				// updateProgressRunnable reposts only while the service reports isPlaying.
				case Paused:
					audio.updatePlayPauseButtons(false);
					audio.startProgressTicker();
					break;
				// A shown title is cleared on stop, but the "no track" text is kept.
				case Stopped:
					audio.resetSeekBar();
					audio.updatePlayPauseButtons(false);
					audio.stopProgressTicker();
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						audio.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Runs for every state, including ones that reach default, so rows can show the
				// new state. A null adapter is skipped.
				BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					// A missing extra gives position 0. The value goes straight into the bar,
					// whose max refreshSeekBar takes from getDuration, so both use the same units.
					int newPosition = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(newPosition);
					String time = TimeFormatter.format(newPosition);
					audio.setCurrentTime(time);
				}
			} else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
				// Empty text is replaced by "no track". While the service is stopped with a title
				// showing, new text is blanked instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audio.audioService != null
							&& audio.audioService.getState() == PlayerState.Stopped
							&& audio.statusText != null
							&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = audio.getString(R.string.no_track);
				}
				audio.setTrackTitle(nowPlayingText);
			} else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title as it is.
				String message = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
				if (message != null) {
					audio.setTrackTitle(message);
				}
			}
		}
	}

}
