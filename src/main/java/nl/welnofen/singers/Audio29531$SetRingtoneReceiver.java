/*
 * A receiver the activity registers in onStart for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts; onReceive compares the action against those two names and changes no activity state.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the ringtone service.
 */
public class Audio29531$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio29531 activity;
    
    public Audio29531$SetRingtoneReceiver(final Audio29531 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "nl.welnofen.singers.SetRingtoneService.ERROR".equals(action);
        }
    }
}
