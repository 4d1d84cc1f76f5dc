/*
 * Each run shows or hides the current-time view according to blinkOn and then flips the flag, so
 * successive runs alternate; nothing happens while the view is null.
 */
package nl.welnofen.singers;

import android.view.View;

final class BlinkTask2 implements Runnable {
	final Audio29529 audio;
	
	BlinkTask2(Audio29529 a) {
		audio = a;
	}
	
	@Override
	public final void run() {
		if (audio.timeCurrentView != null) {
			if (audio.blinkOn) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			audio.blinkOn = !(audio.blinkOn);
		}
	}
}
