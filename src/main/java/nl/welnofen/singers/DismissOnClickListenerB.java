/*
 * Clears the activity's showingTrackInfo flag when any button of the track info dialog is clicked.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

// Track info dialog button clicked
final class DismissOnClickListenerB implements DialogInterface.OnClickListener
{
 final Audio29478 audio;

 DismissOnClickListenerB(Audio29478 activity)
 {
     audio = activity;
 }


 @Override
 public final void onClick(DialogInterface dialog, int i) {
     audio.showingTrackInfo = false;
 }
}
