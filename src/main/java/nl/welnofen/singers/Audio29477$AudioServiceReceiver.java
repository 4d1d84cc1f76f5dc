/*
 * Turns playback broadcasts from the audio service into updates of the parent activity's title,
 * play and pause buttons, seek bar and elapsed-time text. Every broadcast is dropped unless the
 * activity's isPlaybackActive reports that the service holds the activity's own playlist. A state
 * change is mapped to button, seek bar and blink updates, and then the list adapter is told to
 * redraw. A position change moves the seek bar, a now-playing change sets the title, and an error
 * sets the title to its message.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29477$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once by the constructor; each branch reads and writes this activity's package-private
	 * fields and calls its static helpers.
	 */
	final Audio29477 activity;

	public Audio29477$AudioServiceReceiver(Audio29477 parentActivity)
	{
		// Remember our parent
		activity = parentActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		// When this screen's playlist is not the service's playlist, nothing below runs, whatever
		// the action.
		if (activity.isPlaybackActive())
		{
			// The STATE extra must name a PlayerState constant: Enum.valueOf throws
			// IllegalArgumentException for an unknown name and NullPointerException if the extra
			// is missing.
			if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action))
			{
				// Fetch the player state that just changed
				final String playerState = 
						intent.getStringExtra("nl.welnofen.singers.extra.STATE");

				intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);

				// Update the parent's button and seekbar
				switch (PlayerState.valueOf(playerState))
				{

				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Audio29477.updatePlayPauseButtonsOf(activity, true);
					// Show elapsed time
					Audio29477.stopTimeBlink(activity);
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					// There mustn't be a trace of a progress bar left
					Audio29477.resetSeekBar(activity);
					Audio29477.updatePlayPauseButtonsOf(activity, false);
					Audio29477.stopTimeBlink(activity);
					// The title is cleared only when it shows something other than the no-track
					// string, so that placeholder stays visible after a stop.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					Audio29477.flagOnPlaying();

					// Update the seek bar and Play/Pause buttons
					activity.updateSeekBar();

					Audio29477.updatePlayPauseButtonsOf(activity, true);

					Audio29477.stopTimeBlink(activity);
					break;

				case Paused:
					Audio29477.updatePlayPauseButtonsOf(activity, false);

					// Paused is the only state that starts the blink; each of the other three
					// handled states stops it.
					Audio29477.startTimeBlink(activity);
					break;

				default:
					break;
				}

				// Force the row to be redrawn
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The elapsed-time text follows the same millisecond value as the seek bar,
					// formatted by formatTime.
					activity.setCurrentTimeText(Audio29477.formatTime(position));
				}
				else
				{
					Audio29477.flagOnPosition();
				}
			}

			else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				Audio29477.flagOnNowPlaying();

				// Fetch the track descriptor that just changed
				String nowPlayingText = 
						intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no-track string. A non-empty text is blanked
				// when the service is already Stopped and the title shows something other than
				// no-track, so a stop is not followed by a stale title.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (activity.audioService != null &&
							activity.audioService.getState() == PlayerState.Stopped &&
							activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					// If there is no now-playing text - show that 
					nowPlayingText = activity.getString(R.string.no_track);
				}

				activity.setTrackTitle(nowPlayingText);
			}
			else if (!"nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)
					&& "nl.welnofen.singers.broadcast.ERROR".equals(action))
			{
				// Get the message
				String errorMsg = 
						intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");

				// Only the ERROR action reaches this branch; TRACK_CHANGED is registered for but
				// has no effect. A missing message leaves the title unchanged.
				if (errorMsg != null)
				{
					activity.setTrackTitle(errorMsg);
				}
			}
		}
	}
}
