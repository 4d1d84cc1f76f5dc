package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
 * unregistered again in onStop.
 */
public class Audio29519$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio29519 activity;

	public Audio29519$SetRingtoneReceiver(Audio29519 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"nl.welnofen.singers.SetRingtoneService.ERROR".equals(action);
		}
	}
}
