/*
 * Clears showingTrackInfo on any dialog button click, whichever button the which argument names.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final Audio29528 audio;

	DismissClickListener(Audio29528 a) {
		audio = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
