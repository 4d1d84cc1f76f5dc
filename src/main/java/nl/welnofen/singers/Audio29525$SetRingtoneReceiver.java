/*
 * Receives SetRingtoneService's result broadcasts while the Audio29525 activity is started; both
 * the success and the error action are accepted and leave the screen unchanged.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29525$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio29525 activity;

    public Audio29525$SetRingtoneReceiver(Audio29525 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No need to update anything;
        } else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not shown here
        }
    }
}
