/*
 * Turns playback broadcasts from the audio service into updates of the Audio29525 screen: play and
 * pause button visibility, the loading indicator, seek bar, elapsed time, the title line and a
 * list redraw. The activity creates it in onStart, passing itself in, registers it for the five
 * service actions and unregisters it in onStop, so it only acts while the activity is started.
 * Every broadcast is dropped unless the activity's playlist is the same playlist the service
 * holds, so playback of another list does not change this screen.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29525$AudioServiceReceiver extends BroadcastReceiver {
    final Audio29525 activity;

    public Audio29525$AudioServiceReceiver(Audio29525 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Audio29525 audioActivity = activity;
        if (audioActivity.isPlayingCurrentPlaylist()) {
            if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
                String stateFlag = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
                intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant: a missing extra makes valueOf
                // throw NullPointerException and an unknown name throws IllegalArgumentException,
                // and neither is caught here.
                PlayerState playbackState = PlayerState.valueOf(stateFlag);
                switch (playbackState) {
                    case Preparing:
                        // Preparing takes the title from the service when one is bound, shows the
                        // pause button and puts progress back to 0 and "0:00".
                        if (audioActivity.audioService != null) {
                            audioActivity.setTrackTitle(audioActivity.audioService.getNowPlayingText());
                        }
                        audioActivity.updatePlayPauseButtons(true);
                        audioActivity.stopLoadingIndicator();
                        if (audioActivity.seekBar != null) {
                            audioActivity.seekBar.setProgress(0);
                        }
                        audioActivity.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        audioActivity.updateSeekBar();
                        audioActivity.updatePlayPauseButtons(true);
                        audioActivity.stopLoadingIndicator();
                        break;
                    // Paused shows the play button and starts the loading indicator; Preparing,
                    // Playing and Stopped stop it again.
                    case Paused:
                        audioActivity.updatePlayPauseButtons(false);
                        audioActivity.startLoadingIndicator();
                        break;
                    case Stopped:
                        // Stopped clears the title unless it already reads the no-track string;
                        // with no status text yet, the title is left alone.
                        audioActivity.resetSeekBar();
                        audioActivity.updatePlayPauseButtons(false);
                        audioActivity.stopLoadingIndicator();
                        boolean hasStatusText = audioActivity.statusText != null;
                        if (hasStatusText && !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
                            audioActivity.setTrackTitle("");
                        }
                        break;
                }
                // Any state change redraws the rows so the adapter can show the new state.
                BaseAdapter adapter = (BaseAdapter) audioActivity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
                if (audioActivity.seekBar != null) {
                    // The position uses the same units as the bar's maximum, which updateSeekBar
                    // takes from the service's duration; a missing extra gives 0.
                    int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                    audioActivity.seekBar.setProgress(position);
                    audioActivity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track string; a real title is blanked
                // while the service is stopped, unless the screen has no status text or already
                // shows the no-track string.
                if (title == null || title.length() == 0) {
                    title = audioActivity.getString(R.string.no_track);
                } else if (audioActivity.audioService != null && audioActivity.audioService.getState() == PlayerState.Stopped && audioActivity.statusText != null && !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
                    title = "";
                }
                audioActivity.setTrackTitle(title);
            } else if ("nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
                // An error broadcast without message text leaves the title unchanged.
                String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    audioActivity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
