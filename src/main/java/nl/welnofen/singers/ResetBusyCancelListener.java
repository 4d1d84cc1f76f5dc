/*
 * Clears Audio29525's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ResetBusyCancelListener implements DialogInterface.OnCancelListener {
	final Audio29525 activity;

	ResetBusyCancelListener(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
