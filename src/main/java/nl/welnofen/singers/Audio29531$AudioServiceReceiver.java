/*
 * Turns the audio service's broadcasts into updates of the activity's playback controls, reaching
 * straight into the activity's package-private fields and helpers. The activity registers it in
 * onStart for five actions and unregisters it in onStop. Every broadcast is ignored unless the
 * service is playing the activity's own playlist. A state change switches on the decoded
 * PlayerState to set the buttons, title, seek bar and time blink, then redraws the list; position,
 * now-playing text and error broadcasts each update one part of the display.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the playback controls from the audio service's broadcasts while 
 * the activity's playlist is the one being played.
 */
public class Audio29531$AudioServiceReceiver extends BroadcastReceiver {
    final Audio29531 activity;
    
    public Audio29531$AudioServiceReceiver(final Audio29531 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistActive is false when the activity has no service or no playlist, or when the
        // service holds a different list, so these controls never show another list's progress.
        if (activity.isPlaylistActive()) {
            if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = 
                        intent.getStringExtra("nl.welnofen.singers.extra.STATE");
                intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant exactly; valueOf throws for a
                // missing (null) or unknown name.
                PlayerState newState = PlayerState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitleText(activity.audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button in place of play, so a preparing
                        // track counts as playing for the controls.
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) 
                                activity.seekBar.setProgress(0);
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        // The title is blanked only when it isn't the no-track text, so that
                        // placeholder survives a stop.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) 
                            activity.setTrackTitleText("");
                        break;
                    case Playing:
                        activity.refreshSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    default:
                        break;
                }
                
                // Redrawing after every state change lets the rows pick up the new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar and counter.
                if (activity.seekBar != null) {
                    // The position uses the same units as the seek bar's progress, whose maximum
                    // refreshSeekBar sets from the service's duration; a missing extra reads as 0.
                    int position = 
                            intent.getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s;
                s = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string.
                if (s == null || s.length() == 0) {
                    s = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && 
                            activity.audioService.getState() == PlayerState.Stopped && 
                            activity.statusText != null && 
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // While the service is stopped, a real title is cleared rather than shown,
                    // matching the Stopped case above; the no-track placeholder is kept.
                    s = "";
                }
                activity.setTrackTitleText(s);
            }
            else if ("nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (s != null) activity.setTrackTitleText(s);
            }
        }
    }
}
