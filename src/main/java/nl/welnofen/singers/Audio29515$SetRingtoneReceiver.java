/*
 * Registered for the ringtone service's success and error broadcasts; both branches are empty, so
 * neither result changes the activity it holds.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29515$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio29515 activity;

    public Audio29515$SetRingtoneReceiver(Audio29515 element) {
        activity = element;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
