/*
 * Matches the two SetRingtoneService result actions that the activity registers this receiver for
 * in onStart. Neither branch has any statements, so neither outcome changes the screen.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29477$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio29477 activity;

	public Audio29477$SetRingtoneReceiver(Audio29477 parentActivity)
	{
		// Remember our parent
		activity = parentActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		if ("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("nl.welnofen.singers.SetRingtoneService.ERROR".equals(action))
		{
			// We had trouble
		}
	}
}
