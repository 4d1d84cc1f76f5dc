/*
 * Updates the audio activity's controls from player service broadcasts, but only while the service
 * is playing the activity's own playlist. A state change sets the title, the play and pause
 * buttons, the seek bar and the blinking time, then redraws the list rows. A position change moves
 * the seek bar and the current-time text. A now-playing text change sets the title, and an error
 * shows its message as the title. A track change, or any other action, does nothing. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29514$AudioServiceReceiver extends BroadcastReceiver
{
   final Audio29514 activity;

   public Audio29514$AudioServiceReceiver(Audio29514 audio)
   {
      activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();

      // Every broadcast is dropped while the service plays some other playlist, or while the
      // activity has no service or playlist, so this screen never shows another playlist's
      // progress.
      if (!activity.isPlayingPlaylistTrack())
         return;

      if ("nl.welnofen.singers.broadcast.STATE_CHANGED".equals(action))
      {
         String state = intent
               .getStringExtra("nl.welnofen.singers.extra.STATE");
         intent.getIntExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
         // The STATE extra must hold the exact name of a PlayerState constant, because valueOf
         // throws for a null or unknown name.
         switch (PlayerState.valueOf(state)) {
         // Preparing shows the pause button and a zeroed position before playback begins, and
         // takes the title from the service when one is bound.
         case Preparing:
            if (activity.audioService != null)
            {
               activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }

            activity.updatePlayPauseVisibility(true);
            activity.stopTimeBlink();

            if (activity.seekBar != null)
            {
               activity.seekBar.setProgress(0);
            }
            activity.setCurrentTimeText("0:00");
            break;
         // Stopped blanks the title unless it already shows the no_track hint, which stays
         // visible.
         case Stopped:
            activity.resetSeekBar();
            activity.updatePlayPauseVisibility(false);
            activity.stopTimeBlink();
            if (activity.statusText != null &&
                  !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
               activity.setTrackTitle("");
            }
            break;
         case Playing:
            activity.updateSeekBar();
            activity.updatePlayPauseVisibility(true);
            activity.stopTimeBlink();
            break;
         // Paused is the only state that starts the blinking current time; Preparing, Stopped and
         // Playing all stop it.
         case Paused:
            activity.updatePlayPauseVisibility(false);
            activity.startTimeBlink();
            break;
         default:
            break;
         }

         // Rows are redrawn after each handled state change so they reflect the new player state;
         // a missing adapter is skipped.
         BaseAdapter baseAdapter =
            ((BaseAdapter) activity.getListAdapter());
         if (baseAdapter != null)
         {
            baseAdapter.notifyDataSetChanged();
         }
      } else if ("nl.welnofen.singers.broadcast.POSITION_CHANGED".equals(action))
      {
         if (activity.seekBar != null)
         {
            int position = intent
               .getIntExtra("nl.welnofen.singers.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(position);
            activity.setCurrentTimeText(TimeFormatter.format(position));
         }
      } else if ("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
         String text = intent.getStringExtra("nl.welnofen.singers.extra.NOW_PLAYING_TEXT");
         // An empty or missing text shows no_track. A non-empty text is replaced by an empty title
         // while the service is stopped, unless the title already shows no_track.
         if (text == null || text.length() == 0)
         {
            text = activity.getString(R.string.no_track);
         }
         else if (activity.audioService != null &&
               activity.audioService.getState() == PlayerState.Stopped)
         {
            if (activity.statusText != null &&
                  !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
               text = "";
            }
         }
         activity.setTrackTitle(text);
      } else if (!"nl.welnofen.singers.broadcast.TRACK_CHANGED".equals(action))
      {
         if ("nl.welnofen.singers.broadcast.ERROR".equals(action)) {
            String errorMessage = intent
               .getStringExtra("nl.welnofen.singers.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               activity.setTrackTitle(errorMessage);
         }
      }
   }
}
