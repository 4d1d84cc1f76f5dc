/*
 * Clears Audio29525's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * which is.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ResetBusyClickListener implements DialogInterface.OnClickListener {
	final Audio29525 activity;

	ResetBusyClickListener(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
