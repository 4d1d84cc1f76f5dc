/*
 * Clears mShowingTrackInfo on any dialog button click, whichever button the which argument names.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissClickListenerB implements DialogInterface.OnClickListener {
	final Audio29529 audio;

	DismissClickListenerB(Audio29529 a) {
		audio = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.mShowingTrackInfo = false;
	}
}
