/*
 * Turns the player service's broadcasts into updates of the activity's controls: the play and
 * pause buttons, the seek bar, the elapsed time, the track title and the list rows. Each broadcast
 * is dropped unless the service is playing the activity's own playlist, so a service busy with
 * another list never repaints this screen. The receiver holds the activity given to its
 * constructor and works through that activity's package-level fields and static helpers. Most view
 * accesses are null-checked.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29515$AudioServiceReceiver extends BroadcastReceiver {
    final Audio29515 activity;

    public Audio29515$AudioServiceReceiver(Audio29515 element) {
        activity = element;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist is false when the service or the activity's playlist is null, so
        // broadcasts that arrive before binding or before a playlist loads are ignored.
        if (!activity.isPlayingPlaylist()) {
            return;
        }

        if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("nl.welnofen.singers.extra.STATE");
            intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);

            // A missing or unknown state string makes valueOf throw, because the extra must name a
            // PlayerState constant exactly.
            PlayerState playerState  = PlayerState.valueOf(state);

            switch (playerState) {
                case Playing:
                    activity.refreshPlaybackState();
                    Audio29515.setPlaying(activity, true);
                    Audio29515.stopTimeBlink(activity);
                    break;

                case Stopped:
                    Audio29515.resetProgress(activity);
                    Audio29515.setPlaying(activity, false);
                    Audio29515.stopTimeBlink(activity);

                    // Blanks the title after a stop unless it already shows the no-track text, so
                    // that message stays visible.
                    if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                case Paused:
                    Audio29515.setPlaying(activity, false);
                    Audio29515.startTimeBlink(activity);
                    break;

                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    Audio29515.setPlaying(activity, true);
                    Audio29515.stopTimeBlink(activity);

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setTimeCurrent("0:00");
                    break;
            }

            // Runs for every state, including states the switch doesn't list, so the rows are
            // redrawn after any state change.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                int pos = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(pos);
                activity.setTimeCurrent(Audio29515.formatTime(pos));
            }
        }
        else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");

            // Empty or absent text shows the no-track string. Non-empty text is blanked when the
            // service is stopped and the title isn't the no-track string, which matches the
            // Stopped case above.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            }
            else if (activity.audioService != null) {
                if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
            }

            activity.setTrackTitle(text);
        }
        else if ("nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");

            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
