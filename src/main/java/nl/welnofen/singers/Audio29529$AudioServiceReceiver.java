/*
 * Updates the audio activity's playback controls from the audio service's broadcasts. onReceive
 * first drops every broadcast when the activity's playlist is not the one the service holds. It
 * then branches on the action: state changes switch the play/pause buttons, the time blink and the
 * seek bar; position changes move the seek bar and time label; now-playing text and error messages
 * go to the track title. It reads and writes the activity's package-visible fields directly and
 * calls its static helpers. Registered without a handler, it runs on the main thread, where
 * touching those views is allowed.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29529$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio29529 activity;

    /**
     * onStart creates one receiver per registration, bound to the current activity.
     */
    public Audio29529$AudioServiceReceiver (Audio29529 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio29529 a29529 = activity;
        final String action = intent.getAction();

        // Only broadcasts for the playlist this screen shows matter; isPlayingPlaylist is false
        // when there is no service reference or the service holds another playlist, and then even
        // errors are dropped. TRACK_CHANGED is registered in onStart but matches none of the
        // branches below.
        if (!a29529.isPlayingPlaylist()) {
            return;
        }

        if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
            intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
            // valueOf throws when the STATE extra is missing or is not a PlayerState constant
            // name, so senders must put the enum name.
            final PlayerState state = PlayerState.valueOf(stateName);
            switch (state) {
                // Preparing shows the pause button and a zeroed seek bar and clock ahead of
                // playback.
                case Preparing:
                    if (a29529.mAudioService != null) {
                        a29529.setTrackTitle(a29529.mAudioService.getNowPlayingText());
                    }
                    Audio29529.showPlayPause(a29529, true);
                    Audio29529.stopProgressBlink(a29529);
                    if (a29529.seekBar != null) {
                        a29529.seekBar.setProgress(0);
                    }
                    a29529.setCurrentTime("0:00");
                    break;
                // On stop the seek bar returns to zero and the title is cleared, unless it already
                // reads no_track, which is left in place.
                case Stopped:
                    Audio29529.resetSeekBar(a29529);
                    Audio29529.showPlayPause(a29529, false);
                    Audio29529.stopProgressBlink(a29529);
                    if (a29529.mStatusText != null &&
                            !a29529.mStatusText.equals(a29529.getString(R.string.no_track))) {

                        a29529.setTrackTitle("");
                    }
                    break;
                // refreshSeekBar re-reads duration and position from the service and restarts the
                // per-second progress updates.
                case Playing:
                    a29529.refreshSeekBar();
                    Audio29529.showPlayPause(a29529, true);
                    Audio29529.stopProgressBlink(a29529);
                    break;
                // Paused is the only state that starts the current-time blink; every other handled
                // state stops it.
                case Paused:
                    Audio29529.showPlayPause(a29529, false);
                    Audio29529.startProgressBlink(a29529);
                    break;
                default:
                    break;
            }
            // Whatever the state, the list is redrawn so its rows reflect it.
            BaseAdapter listadapter = (BaseAdapter) a29529.getListAdapter();
            if (listadapter != null) {
                listadapter.notifyDataSetChanged();
            }

        } else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
            if (a29529.seekBar != null) {
                // The position is in milliseconds, the same unit refreshSeekBar uses for the seek
                // bar maximum.
                final int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                a29529.seekBar.setProgress(position);
                a29529.setCurrentTime(Audio29529.formatTime(position));
            }

        } else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows no_track. Example: text "Song" while the service is
            // Stopped and the title shows anything other than no_track yields an empty title,
            // matching the Stopped branch above.
            if (text == null || text.length() == 0) {
                text = a29529.getString(R.string.no_track);
            } else {
                if (a29529.mAudioService != null) {
                    PlayerState state = a29529.mAudioService.getState();
                    if (state == PlayerState.Stopped &&
                            (a29529.mStatusText != null && !a29529.mStatusText.equals(a29529.getString(R.string.no_track)))) {

                        text = "";
                    }
                }
            }
            a29529.setTrackTitle(text);
        } else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
            // A null message leaves the current title unchanged.
            if (message != null) {
                a29529.setTrackTitle(message);
            }
        }
    }
}
