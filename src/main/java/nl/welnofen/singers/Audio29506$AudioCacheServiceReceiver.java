/*
 * Broadcast receiver that holds a reference to the audio screen in its package-visible audio
 * field.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29506$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio29506 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio29506 localAudio = audio;
	}

}
