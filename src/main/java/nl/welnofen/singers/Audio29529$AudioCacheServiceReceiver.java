/*
 * A broadcast receiver tied to the audio activity; its onReceive takes no action on any broadcast
 * it is given.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29529$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio29529 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
