/*
 * Clears showingTrackInfo when the dialog is cancelled, so track info no longer counts as shown.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	final Audio29528 audio;

	DismissCancelListener(Audio29528 a) {
		audio = a;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
