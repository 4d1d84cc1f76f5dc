/*
 * Turns the audio service's broadcasts into screen updates: onReceive checks that the service is
 * playing this screen's playlist, then dispatches on the action string to handle state, position,
 * now-playing text or error. Every branch writes through the one Audio29513 held in activity,
 * reading its audioService, statusText and seekBar as well as calling its update methods.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the controls from the player's broadcasts. All broadcasts are ignored unless the service
 * is playing this screen's playlist.
 */
public class Audio29513$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Screen whose controls and fields every branch reads and updates; it is fixed for the
     * receiver's lifetime.
     */
    final Audio29513 activity;

    public Audio29513$AudioServiceReceiver(Audio29513 audio)
    {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // This check comes before any action is compared, so no branch runs, not even the error
        // one, while the service plays another playlist.
        if (!activity.isPlaylistActive()) {
            return;
        }

        if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action))
        {
            // valueOf throws on a missing or unknown state name.
            switch (PlayerState.valueOf(intent.getStringExtra("nl.welnofen.singers.extra.STATE"))) {
            // A new track is starting, so the title is taken from the service rather than from the
            // intent, and the seek bar is reset.
            case Preparing:
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                activity.updatePlayPauseButtons(true);
                activity.stopTimeBlink();
                activity.resetSeekBar();
                break;
            case Playing:
                activity.updateSeekBar();
                // True gives the buttons their playing form, as in Preparing; Paused and Stopped
                // pass false.
                activity.updatePlayPauseButtons(true);
                activity.stopTimeBlink();
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                // While paused, the time blinks. The other states end the blinking.
                Audio29513.refreshPauseState(activity);
                break;
            case Stopped:
                activity.resetSeekBar();
                activity.updatePlayPauseButtons(false);
                activity.stopTimeBlink();
                // The title is blanked on stop unless it already shows the no_track text.
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }
                break;
            }
            // The rows are redrawn after every state change so the playing marker follows the
            // service.
            ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
        }
        else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action))
        {
            // Position updates that arrive while seekBar is null are dropped.
            if (activity.seekBar != null) {
                // A missing extra reads as 0, and the same value sets the bar's progress and,
                // through formatTime, the current-time label.
                int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setTimeCurrent(Audio29513.formatTime(position));
            }
        }
        else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the player is stopped, any other title is blanked
            // unless no_track is already showing.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else if (activity.audioService.isStopped() && activity.statusText != null
                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                text = "";
            }
            activity.setTrackTitle(text);
        }
        else if ("nl.welnofen.singers.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
            // A missing message leaves the current title as it is.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
}
