/*
 * Keeps the list screen's controls in step with AudioService broadcasts, for as long as the
 * activity keeps it registered. onReceive first drops every broadcast while the activity's canSeek
 * is false. It then branches on the intent action. Each branch writes straight into the activity's
 * package-visible views and fields: the seek bar, the elapsed time, the play and pause buttons,
 * the blink ticker and the title.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Follows the player's broadcasts while the service is playing this activity's playlist: the
 * state (buttons, seek bar, blinking time), the position, the now-playing text and errors.
 */
public class Audio29487$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once by the constructor. Every branch of onReceive reads and changes this activity's
	 * views through it.
	 */
	final Audio29487 activity;

	public Audio29487$AudioServiceReceiver(Audio29487 parentActivity)
	{
		// Remember our parent
		activity = parentActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		// While the service is unbound or holds another playlist, all four actions are ignored, so
		// playback started from elsewhere never moves these controls.
		if (!activity.canSeek())
		{
			return;
		}
		if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action))
		{
			// Update the parent's buttons and seek bar
			switch (PlayerState.valueOf(intent.getStringExtra("nl.welnofen.singers.extra.STATE")))
			{
			// A new track is loading: the title is read again from the service, and the bar and
			// time start from zero until positions arrive.
			case Preparing:
				activity.setTrackTitle(activity.audioService.getNowPlayingText());
				activity.updatePlayPauseButtons(true);
				Audio29487.stopTimeBlink(activity);
				activity.seekBar.setProgress(0);
				activity.setProgressText("0:00");
				break;
			// updateSeekBar reads the duration and position from the service, and it schedules the
			// progress updater while playing.
			case Playing:
				activity.updateSeekBar();
				activity.updatePlayPauseButtons(true);
				Audio29487.stopTimeBlink(activity);
				break;
			// Only the buttons and the blinking change here; the bar and time keep the paused
			// position.
			case Paused:
				activity.updatePlayPauseButtons(false);
				Audio29487.startTimeBlink(activity);
				break;
			case Stopped:
				// There mustn't be a trace of a progress bar left
				activity.seekBar.setProgress(0);
				activity.setProgressText("0:00");
				activity.updatePlayPauseButtons(false);
				Audio29487.stopTimeBlink(activity);
				// The title is cleared on stop, except when it already shows the no_track text.
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					// Example: after an error message was shown, a stop clears it; a title of
					// no_track stays.
					activity.setTrackTitle("");
				}
				break;
			default:
				break;
			}

			// Redraw the rows after every state change
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			// Redrawing lets each row reflect the new player state.
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action))
		{
			// A missing extra gives 0, which sends both the bar and the text back to the start.
			int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
			activity.seekBar.setProgress(position);
			activity.setProgressText(Audio29487.formatTime(position));
		}
		else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String nowPlayingText = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
			// Null and empty text are treated alike.
			if (nowPlayingText == null || nowPlayingText.length() == 0)
			{
				// If there is no now-playing text - show that
				nowPlayingText = activity.getString(R.string.no_track);
			}
			else if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null
					&& !activity.statusText.equals(activity.getString(R.string.no_track)))
			{
				// While the service is stopped, new text is blanked unless the title shows no_track
				nowPlayingText = "";
			}
			// The chosen text is also recorded in statusText by setTrackTitle, so it survives
			// recreation.
			activity.setTrackTitle(nowPlayingText);
		}
		else if ("nl.welnofen.singers.broadcast.ERROR".equals(action))
		{
			String errorMsg = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
			// A broadcast without a message leaves the current title unchanged.
			if (errorMsg != null)
			{
				activity.setTrackTitle(errorMsg);
			}
		}
	}
}
