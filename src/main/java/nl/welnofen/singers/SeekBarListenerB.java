/*
 * Only changes made by the user act. With the audio service bound, the progress text follows the
 * thumb, and a seek happens only when isPlaybackActive() is true.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

//Seek under user control
final class SeekBarListenerB implements SeekBar.OnSeekBarChangeListener
{
 final Audio29483 audio;

 SeekBarListenerB(Audio29483 activity)
 {
     audio = activity;
 }


 @Override
 public final void onProgressChanged(SeekBar bar, int newposition, boolean fromUser) {
     // Programmatic setProgress calls arrive with fromUser false and are ignored, so moving the
     // bar in code never feeds back into a seek.
     if (fromUser && audio.audioService != null)
     {
         if (audio.isPlaybackActive())
         {
             audio.audioService.seekTo(newposition);
         }
         audio.setProgressText(Audio29483.formatTime(newposition));
     }
 }


 @Override
 public final void onStartTrackingTouch(SeekBar bar) {
     ;
 }


 @Override
 public final void onStopTrackingTouch(SeekBar bar) {
     ;
 }

}
