/*
 * Clears Audio29519's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * which is.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class BusyFlagClickListener implements DialogInterface.OnClickListener {
	final Audio29519 activity;

	BusyFlagClickListener(Audio29519 audio29519) {
		this.activity = audio29519;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
