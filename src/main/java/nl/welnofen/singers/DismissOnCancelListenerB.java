/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, for example
 * with Back.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

// Track info dialog cancelled
final class DismissOnCancelListenerB implements DialogInterface.OnCancelListener
{
 final Audio29478 audio;

 DismissOnCancelListenerB(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onCancel(DialogInterface dialog) {
     audio.showingTrackInfo = false;
 }

}
