/*
 * Broadcast receiver whose onReceive only copies the activity field into a local variable, so any
 * broadcast it receives changes nothing.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29508$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio29508 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio29508 audio29508 = activity;
    }
}
