/*
 * Broadcast receiver holding the Audio29525 activity in a package-visible field that no
 * constructor argument sets, so it stays null until assigned.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29525$AudioCacheServiceReceiver extends
        BroadcastReceiver {
    Audio29525 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio29525 audioListActivity = this.activity;
    }
}
