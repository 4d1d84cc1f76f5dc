/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the audio activity, which
 * registers it in onStart and unregisters it in onStop; onReceive reads the action and takes no
 * further step.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29529$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio29529 activity;

    public Audio29529$SetRingtoneReceiver (Audio29529 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Neither broadcast needs any handling here.
        if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
