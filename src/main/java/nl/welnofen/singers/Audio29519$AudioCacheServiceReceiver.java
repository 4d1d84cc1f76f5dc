/*
 * A broadcast receiver for the activity, reaching it through a package-visible field rather than a
 * constructor.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29519$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio29519 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio29519 activity = this.activity;
	}
}
