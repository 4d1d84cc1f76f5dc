/*
 * When the dialog is cancelled, any running track-info loader is cancelled with interruption, its
 * task and pending item are cleared, and dialog 3 is removed.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio29528 audio;
	
	CancelTaskCancelListener2(Audio29528 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoLoader != null) {
			audio.trackInfoLoader.cancel(true);
			Audio29528.clearTrackInfoTask(audio);
			Audio29528.clearPendingItem(audio);
			audio.removeDialog(3);
		}
	}
}
