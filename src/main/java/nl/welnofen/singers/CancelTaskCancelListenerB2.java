package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskCancelListenerB2 implements DialogInterface.OnCancelListener {
	final Audio29529 audio;
	
	CancelTaskCancelListenerB2(Audio29529 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// When mTrackInfoTask is null, nothing is cancelled and removeDialog(3) is not called.
		if (audio.mTrackInfoTask != null) {
			audio.mTrackInfoTask.cancel(true);
			Audio29529.clearTrackInfoTask(audio);
			Audio29529.clearGettingTrackItem(audio);
			audio.removeDialog(3);
		}
	}
}
