/*
 * Clears Audio29519's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class BusyFlagCancelListener implements DialogInterface.OnCancelListener {
	final Audio29519 activity;

	BusyFlagCancelListener(Audio29519 audio29519) {
		this.activity = audio29519;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
