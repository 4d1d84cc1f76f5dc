/*
 * Clears mShowingTrackInfo when the dialog is cancelled, so track info no longer counts as shown.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissCancelListenerB implements DialogInterface.OnCancelListener {
	final Audio29529 audio;

	DismissCancelListenerB(Audio29529 a) {
		audio = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.mShowingTrackInfo = false;
	}
}
