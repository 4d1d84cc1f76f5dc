/*
 * A broadcast receiver that keeps an activity field; its onReceive returns at once without reading
 * the intent.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29531$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio29531 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
