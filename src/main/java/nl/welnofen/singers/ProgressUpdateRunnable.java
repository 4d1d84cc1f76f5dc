/*
 * Reads the position from the audio service and sets the seek bar and the formatted time. It
 * reposts progressRunnable every 1000 ms only while isPlaying() holds, so the loop ends by itself
 * once playback stops.
 */
package nl.welnofen.singers;

// Updates the seek bar and the time text while playing
final class ProgressUpdateRunnable implements Runnable
{
 final Audio29478 audio;

 ProgressUpdateRunnable(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void run() {
     if (audio.audioService != null)
     {
         if (audio.seekBar != null)
         {
             int position = audio.audioService.getPosition();
             // A position of -1 is still passed to the seek bar, but the time text then shows
             // "0:00" instead of a formatted value.
             if (position != -1)
             {
                 audio.seekBar.setProgress(position);
                 audio.setCurrentTime(TimeFormatter.format(position));
             }
             else
             {
                 audio.seekBar.setProgress(position);
                 audio.setCurrentTime("0:00");
             }

             // set next update
             if (audio.audioService.isPlaying())
             {
                 audio.seekBar.postDelayed(audio.progressRunnable, 1000);
             }
         }
         else
         {
             // When there is no seek bar, flagOnPosition is called instead of updating, and
             // nothing is reposted.
             Audio29478.flagOnPosition();
         }
     }
 }
}
