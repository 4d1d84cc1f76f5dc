package nl.welnofen.singers;

import android.content.DialogInterface;

// Cancels collecting the track info when the progress dialog is cancelled
final class LoadCancelListenerB implements DialogInterface.OnCancelListener
{
 final Audio29478 audio;

 LoadCancelListenerB(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onCancel(DialogInterface dialog) {
     // Without a task there is nothing to stop, and the dialog is left alone.
     if (audio.metadataTask != null)
     {
    	  // Passing true lets running background work be interrupted.
    	  audio.metadataTask.cancel(true);
    	  audio.metadataTask = null;
    	  audio.pendingItem = null;
    	  audio.removeDialog(3);
     }
 }
}
