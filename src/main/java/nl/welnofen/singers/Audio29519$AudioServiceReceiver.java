/*
 * Turns the audio service's broadcasts into updates of the activity's player controls. onReceive
 * acts only while the activity's playlist is the one the service plays. STATE_CHANGED sets the
 * play/pause buttons, the blinking time ticker, the seek bar, the current time and the title from
 * the player state, then redraws the list. POSITION_CHANGED moves the seek bar and the time text,
 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. All of this
 * works by reading and writing the activity's package-visible fields directly.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio29519$AudioServiceReceiver extends BroadcastReceiver {
	final Audio29519 activity;

	public Audio29519$AudioServiceReceiver(Audio29519 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns null for a missing or unknown state name instead of throwing, so onReceive can drop
	 * the broadcast. valueOf is case-sensitive: "Playing" gives PlayerState.Playing, while
	 * "playing" gives null.
	 */
	private static PlayerState parsePlayerState(String name) {
		if (name == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is ignored while the activity shows a different list than the service
		// plays, so the controls never show another list's playback.
		if (activity.isPlaylistActive()) {
			if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
				final String playerState = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
				final int ordinal = intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
				final PlayerState state = parsePlayerState(playerState);
				if (state == null) {
					return;
				}
				switch (state) {
				case Playing:
					activity.updateControls();
					activity.setPlayControls(true);
					// Playing and Stopped stop the ticker and force the time visible, so a blink
					// left over from Paused cannot leave the time hidden.
					if (activity.progressTicker != null && activity.currentTime != null) {
						activity.progressTicker.stop();
						activity.currentTime.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.setPlayControls(false);
					// Paused starts the ticker, which makes the current time blink.
					if (activity.progressTicker != null) {
						activity.progressTicker.start();
					}
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset to zero.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.setPlayControls(false);
					if (activity.progressTicker != null && activity.currentTime != null) {
						activity.progressTicker.stop();
						activity.currentTime.setVisibility(View.VISIBLE);
					}
					// The title is left as it is when it is unset or already shows the no-track
					// text; any other title is blanked.
					if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
					}
					else {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					// Preparing shows the service's now-playing text and resets the position to
					// zero before playback starts.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.setPlayControls(true);
					if (activity.progressTicker != null && activity.currentTime != null) {
						activity.progressTicker.stop();
						activity.currentTime.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				default:
					// Do nothing
					break;
				}
			// Rows are redrawn after every handled state change so they pick up the new playing
			// state.
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
			else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped until updateControls or a Stopped broadcast has
				// found the seek bar.
				if (activity.seekBar == null) {
				}
				else {
					int seekPosition = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
				String trackTitle = nowPlayingText;
				// A missing or empty text becomes the no-track string. A real text is blanked
				// instead when the service is stopped and the title currently shows something
				// other than no-track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = activity.getString(R.string.no_track);
				}
				else {
					if (activity.audioService != null) {
						if (activity.audioService.getState() == PlayerState.Stopped) {
							if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
							}
							else {
								trackTitle = "";
							}
						}
					}
				}
				activity.setTrackTitle(trackTitle);
			}
			else if (!"nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)
					&& "nl.welnofen.singers.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED matches no branch; only ERROR changes the title, and only when it
				// carries a message.
				final String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
