/*
 * Broadcast receiver that keeps an activity field but has an empty onReceive, so any broadcast
 * delivered to it changes nothing.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29515$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio29515 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
