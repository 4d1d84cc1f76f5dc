/*
 * Turns the player's broadcasts into control updates on Audio29483, writing straight into its
 * package-visible fields and helpers. Each action is handled on its own: STATE_CHANGED sets the
 * buttons, blinking and seek bar for the new PlayerState, POSITION_CHANGED moves the seek bar and
 * the time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Forwards audio service broadcasts to the activity's controls. Every broadcast is ignored unless
 * the service plays this activity's playlist. The activity registers this receiver in onStart and
 * unregisters it in onStop.
 */
public class Audio29483$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose views and audioService every branch uses.
     */
    final Audio29483 audio;

    public Audio29483$AudioServiceReceiver(final Audio29483 activity) {
        super();
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Passing this check also means audio.audioService below is non-null, since
        // isPlaybackActive returns true only when it is set.
        if (!audio.isPlaybackActive())
            return;
        if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
            // valueOf throws for a missing or unknown state. The time blinks only while paused.
            switch (PlayerState.valueOf(intent.getStringExtra("nl.welnofen.singers.extra.STATE"))) {
                case Preparing:
                    // Preparing resets the time to 0:00 and already shows the pause button, so a
                    // track that is still loading reads as playing.
                    audio.setTrackTitle(audio.audioService.getNowPlayingText());
                    audio.updatePlayPauseButtons(true);
                    Audio29483.stopTimeBlink(audio);
                    audio.seekBar.setProgress(0);
                    audio.setProgressText("0:00");
                    break;

                case Playing:
                    // updateSeekBar also sets the maximum and the title, and schedules the next
                    // progress tick while the service plays.
                    audio.updateSeekBar();
                    audio.updatePlayPauseButtons(true);
                    Audio29483.stopTimeBlink(audio);
                    break;

                case Paused:
                    audio.updatePlayPauseButtons(false);
                    Audio29483.startTimeBlink(audio);
                    break;

                // The title is cleared unless it already shows no_track.
                case Stopped:
                    audio.seekBar.setProgress(0);
                    audio.setProgressText("0:00");
                    audio.updatePlayPauseButtons(false);
                    Audio29483.stopTimeBlink(audio);
                    if (!audio.getString(R.string.no_track).equals(audio.statusText))
                        audio.setTrackTitle("");
                    break;
            }
            // The rows are redrawn after every state change, so the playing mark follows.
            ((BaseAdapter) audio.getListAdapter()).notifyDataSetChanged();
        }
        else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing position reads as 0, which rewinds the bar and shows 0:00.
            final int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
            audio.seekBar.setProgress(position);
            audio.setProgressText(Audio29483.formatTime(position));
        }
        else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Missing or empty text shows no_track. While the service is stopped, any other title
            // becomes empty unless no_track shows.
            String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
            final String noTrack = audio.getString(R.string.no_track);
            if (text == null || text.length() == 0)
                text = noTrack;
            else if (audio.audioService.isStopped() && !noTrack.equals(audio.statusText))
                text = "";
            audio.setTrackTitle(text);
        }
        else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
            // A broadcast without a message leaves the title as it was.
            final String errorMessage = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
            if (errorMessage != null)
                audio.setTrackTitle(errorMessage);
        }
    }
}
