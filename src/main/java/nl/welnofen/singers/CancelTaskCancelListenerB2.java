package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskCancelListenerB2 implements DialogInterface.OnCancelListener {
	final Audio29529 audio;
	
	CancelTaskCancelListenerB2(Audio29529 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// When trackInfoLoader is null, nothing is cancelled and removeDialog(3) is not called.
		if (audio.trackInfoLoader != null) {
			audio.trackInfoLoader.cancel(true);
			Audio29529.access$5400(audio);
			Audio29529.access$5100(audio);
			audio.removeDialog(3);
		}
	}
}
