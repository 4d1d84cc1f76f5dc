/*
 * Receives the result broadcasts of SetRingtoneService; onReceive tells RINGTONE_SET apart from
 * ERROR but acts on neither, so either broadcast leaves the activity unchanged.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29508$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio29508 activity;

    public Audio29508$SetRingtoneReceiver(Audio29508 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
