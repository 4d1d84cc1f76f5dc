/*
 * Turns the player service's broadcasts into updates on the owning Audio29530. State changes set
 * the play/pause buttons, seek bar, current-time blink and title. Position ticks move the seek bar
 * and the current time, and text or error broadcasts replace the title. Every broadcast is dropped
 * unless the activity's playlist is the one the service holds, so another screen's playback never
 * touches these controls. The receiver reads and writes the activity's package-private fields and
 * calls its methods directly, so they share the views, statusText and audioService.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the play controls, seek bar and title from AudioService broadcasts; registered only
 * between onStart and onStop.
 */
public class Audio29530$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The owning screen, which takes every update; isPlaylistActive on it needs its audioService
     * and playlist to be set before any broadcast gets through.
     */
    final Audio29530 activity;

    public Audio29530$AudioServiceReceiver(final Audio29530 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // A null action matches none of the branches below, because each one compares the constant
        // with equals, so such an intent changes nothing.
        final String action = intent.getAction();

        // Broadcasts are ignored unless the service plays this activity's playlist.
        if (!this.activity.isPlaylistActive())
            return;

        if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action))
        {
            // The STATE extra must name a PlayerState constant; valueOf throws on anything else.
            switch (PlayerState.valueOf(intent.getStringExtra("nl.welnofen.singers.extra.STATE")))
            {
            case Preparing:
                // A new track is being prepared: the title comes from the service, not from the
                // intent, and the bar and current time restart at 0:00.
                this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                this.activity.updatePlayPauseButtons(true);
                this.activity.showSteadyTime();
                this.activity.resetSeekBar();
                break;
            case Playing:
                // refreshSeekBar reloads duration and position from the service and starts
                // position polling again, so a track that resumes mid-way shows its real place.
                this.activity.refreshSeekBar();
                this.activity.updatePlayPauseButtons(true);
                this.activity.showSteadyTime();
                break;
            case Paused:
                // Passing false always leaves the play button visible; showPausedState then starts
                // the blinking of the current time.
                this.activity.updatePlayPauseButtons(false);
                this.activity.showPausedState();
                break;
            case Stopped:
                // Stopped resets the bar like Preparing but leaves the buttons on play.
                this.activity.resetSeekBar();
                this.activity.updatePlayPauseButtons(false);
                this.activity.showSteadyTime();
                // The title is cleared unless it already shows the no_track text.
                if (null != this.activity.statusText && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                    this.activity.setTrackTitle("");
                break;
            }
            // The rows are redrawn after every state change.
            final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            // There is no adapter until the first playlist has been shown, so early state
            // broadcasts skip the redraw.
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
        else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action))
        {
            // seekBar stays null until refreshSeekBar or resetSeekBar first looks it up; a tick
            // before that changes nothing.
            if (null != this.activity.seekBar)
            {
                // A missing extra gives 0, so the bar and the time go back to the start.
                final int position = intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                this.activity.seekBar.setProgress(position);
                // The same value drives the bar, whose max refreshSeekBar sets to the duration,
                // and the time text formatted from it as milliseconds.
                this.activity.setCurrentTimeText(Audio29530.formatTime(position));
            }
        }
        else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Example: a null or empty text shows no_track. Text "S" while the service is stopped
            // and the title shows anything but no_track becomes "". Otherwise "S" is shown as it
            // is.
            String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While stopped, new text is blanked unless the title
            // already shows no_track.
            if (null == text || 0 == text.length())
                text = this.activity.getString(R.string.no_track);
            else if (PlayerState.Stopped == this.activity.audioService.getState() && null != this.activity.statusText
                    && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                text = "";
            this.activity.setTrackTitle(text);
        }
        else if ("nl.welnofen.singers.broadcast.ERROR".equals(action))
        {
            final String message = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
            // An error without a message leaves the title unchanged.
            if (null != message)
                this.activity.setTrackTitle(message);
        }
    }
}
