/*
 * Receives player broadcasts from the audio service and mirrors them onto the activity's play and
 * pause buttons, seek bar, time text and track title. It reaches the activity through the final
 * field set in the constructor and calls the activity's package-visible helpers and fields
 * directly. Audio29508 registers it in onStart and unregisters it in onStop. Every broadcast is
 * dropped while the service holds some other playlist.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29508$AudioServiceReceiver extends BroadcastReceiver {

    final Audio29508 activity;

    public Audio29508$AudioServiceReceiver(Audio29508 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The service broadcasts for whatever playlist it holds, so nothing is applied unless
        // isPlayingThisPlaylist is true; with no service bound, every broadcast is ignored.
        if (activity.isPlayingThisPlaylist()) {
            if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
                intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlayerState constant;
                // a null or unknown value makes onReceive throw.
                switch (PlayerState.valueOf(s)) {
                    // A new track is starting: take its title from the service, show pause, and
                    // zero the bar and time text before any position broadcast arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressTicker();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressTicker();
                        // The title is blanked on stop, but a title that already shows the
                        // no-track text is left in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressTicker();
                        break;
                    // Paused is the only state that starts the ticker; Preparing, Stopped and
                    // Playing stop it, and stopping also makes the current-time view visible.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressTicker();
                        break;
                    default:
                        break;
                }
                BaseAdapter audio29508ListAdapter = (BaseAdapter) activity.getListAdapter();
                if (audio29508ListAdapter != null) {
                    audio29508ListAdapter.notifyDataSetChanged();
                }
            } else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int intExtra = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(intExtra);
                    activity.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string; a non-empty text is replaced
                // by blank when the service is stopped and the title does not already show the
                // no-track string.
                if (playingText == null || playingText.length() == 0) {
                    playingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    playingText = "";
                }
                activity.setTrackTitle(playingText);
            } else if (!"nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action) && "nl.welnofen.singers.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
