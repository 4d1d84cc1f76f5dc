package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop; neither changes the activity.
 */
public class Audio29530$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio29530 activity;

    public Audio29530$SetRingtoneReceiver(final Audio29530 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
}
