/*
 * Broadcast receiver holding a reference to the audio activity; its onReceive ignores every intent
 * delivered to it.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29514$AudioCacheServiceReceiver extends BroadcastReceiver
{
   Audio29514 activity;

   @Override
   public void onReceive(Context context, Intent intent)
   {
   }
}
