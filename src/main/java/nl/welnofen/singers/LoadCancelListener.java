package nl.welnofen.singers;

import android.content.DialogInterface;

// Cancels collecting the track info when the progress dialog is cancelled
final class LoadCancelListener implements DialogInterface.OnCancelListener
{
 final Audio29477 audio;

 LoadCancelListener(Audio29477 activity)
 {
     audio = activity;
 }


 @Override
 public final void onCancel(DialogInterface dialog) {
     // Without a task there is nothing to stop, and the dialog is left alone.
     if (audio.trackInfoTask != null)
     {
         // Passing true lets running background work be interrupted.
         audio.trackInfoTask.cancel(true);
         Audio29477.clearTrackInfoTask(audio);
         Audio29477.clearPendingItem(audio);
         audio.removeDialog(3);
     }
 }

}
