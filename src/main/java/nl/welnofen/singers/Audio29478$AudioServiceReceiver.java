/*
 * Mirrors the audio service's broadcasts onto the activity's player controls, reading and writing
 * the activity's package-visible fields and methods directly. Nothing happens unless the
 * activity's playlist is the one the service is playing, so broadcasts about another playlist
 * leave the screen alone. A state change sets the play/pause buttons, the seek bar, the elapsed
 * time and the title, and starts or stops the ticker that blinks the elapsed time while paused;
 * the list is then redrawn. Position, now-playing text and error broadcasts each update one part
 * of the display.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio29478$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor; the activity creates a new receiver on each onStart
     * registration and drops it in onStop.
     */
    final Audio29478 audio;

    public Audio29478$AudioServiceReceiver(final Audio29478 activity) {
        super();
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The same check updatePlayPauseButtons and updateSeekBar make, applied here once to every
        // action.
        if (audio.isPlayingFromPlaylist()) {
            if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
                final int playerType =
                        intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState constant,
                // so the sender must use the enum's exact name.
                final PlayerState newState = PlayerState.valueOf(state);
                switch(newState) {
                    // Preparing resets the progress to "0:00" and the time stops blinking.
                    case Preparing:
                        if (audio.audioService != null)
                            audio.setTrackTitle(audio.audioService.getNowPlayingText());
                        // true asks for the pause button; updatePlayPauseButtons honours it only
                        // while this playlist is playing, which the outer check already ensures.
                        audio.updatePlayPauseButtons(true);
                        if (audio.progressTicker != null && audio.currentTimeView != null) {
                            audio.progressTicker.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // it is playing, schedules the one-second progress update.
                        audio.updateSeekBar();
                        audio.updatePlayPauseButtons(true);
                        // Stopping the ticker and forcing the time visible ends the pause blink,
                        // which may have left the time hidden.
                        if (audio.progressTicker != null && audio.currentTimeView != null) {
                            audio.progressTicker.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        audio.updatePlayPauseButtons(false);
                        // Starting the ticker makes the elapsed time blink while the player stays
                        // paused; the next Preparing, Playing or Stopped state stops it again.
                        if (audio.progressTicker != null)
                            audio.progressTicker.start();
                        break;

                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before being
                        // reset to zero.
                        if (audio.seekBar == null)
                            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTime("0:00");
                        audio.updatePlayPauseButtons(false);
                        if (audio.progressTicker != null && audio.currentTimeView != null) {
                            audio.progressTicker.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no_track text is cleared on stop, while the
                        // no_track text itself stays; a null statusText, meaning no title was set,
                        // is left alone too.
                        if (audio.statusText != null && 
                                !audio.statusText.equals(audio.getString(R.string.no_track))) {
                            audio.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every state change, including states the switch ignores, so the rows
                // are redrawn with the new player state.
                final BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
             }
            else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until a seek bar has been found, since the time text is only updated
                // together with it.
                if (audio.seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's duration; TimeFormatter turns it into
                    // the elapsed time text.
                    final int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty extra falls back to the no_track string.
                String nowPlayingText = audio.getString(R.string.no_track);
                final String text = 
                        intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    nowPlayingText = text;
                    // While the service is stopped and the title shows something other than
                    // no_track, the new text is blanked instead, keeping the title empty as the
                    // Stopped case left it.
                    if (audio.audioService != null &&
                            audio.audioService.getState() == PlayerState.Stopped && 
                            audio.statusText != null && 
                            !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                audio.setTrackTitle(nowPlayingText);
            }
            else if ("nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                final String errorMessage =
                        intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    audio.setTrackTitle(errorMessage);
            }
        }
    }
}
