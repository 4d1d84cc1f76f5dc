/*
 * Reacts to any broadcast it receives by calling the static flagOnCacheEvent and discarding its
 * result.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29477$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio29477 activity;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Audio29477.flagOnCacheEvent();
	}
}
