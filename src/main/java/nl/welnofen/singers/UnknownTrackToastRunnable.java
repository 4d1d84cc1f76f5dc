/*
 * Removes dialog 3 from Audio29525 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class UnknownTrackToastRunnable implements Runnable {
	final Audio29525 activity;

	UnknownTrackToastRunnable(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
