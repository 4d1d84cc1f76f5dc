/*
 * Only changes made by the user act. With the audio service bound, the time text follows the
 * thumb, and a seek happens only when isPlayingFromPlaylist() is true.
 */
package nl.welnofen.singers;

import android.widget.SeekBar;

//Seek under user control
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
 final Audio29478 audio;

 SeekBarListener2(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onProgressChanged(SeekBar bar, int newposition, boolean fromUser) {
     // Because fromUser is checked, the setProgress calls made by ProgressUpdateRunnable never
     // trigger a seek.
     if (fromUser && audio.audioService != null)
     {
         if (audio.isPlayingFromPlaylist())
         {
             audio.audioService.seekTo(newposition);
         }
         audio.setCurrentTime(TimeFormatter.format(newposition));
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
