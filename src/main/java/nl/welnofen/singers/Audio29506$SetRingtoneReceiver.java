/*
 * Receives the ringtone service's result broadcasts for the audio screen, which registers it in
 * onStart and unregisters it in onStop. It holds that screen, passed to its constructor.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29506$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio29506 audio;

	public Audio29506$SetRingtoneReceiver(Audio29506 audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"nl.welnofen.singers.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"nl.welnofen.singers.SetRingtoneService.ERROR".equals(action);
		}
	}

}
