/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio29528 audio;

	ShowTrackInfoErrorTask(Audio29528 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
