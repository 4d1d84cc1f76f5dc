/*
 * Broadcast receiver the activity registers for ringtone-set and ringtone-error broadcasts; it
 * reads the action and compares it with both names, with no further effect on the activity.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29514$SetRingtoneReceiver extends BroadcastReceiver
{
   final Audio29514 activity;

   public Audio29514$SetRingtoneReceiver(Audio29514 audio)
   {
      activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if (!"nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "nl.welnofen.singers.SetRingtoneService.ERROR".equals(action);
      }
   }
}
