/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the audio activity, whose
 * reference it keeps from construction, and matches each action without taking further steps.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29478$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio29478 audio;

    public Audio29478$SetRingtoneReceiver(final Audio29478 activity) {
        super();
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
