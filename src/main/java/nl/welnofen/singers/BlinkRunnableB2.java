/*
 * Each run shows timeCurrentView (0 is visible) when blinkVisible is true and hides it (4 is
 * invisible) otherwise, then flips blinkVisible, so repeated runs make the view blink.
 */
package nl.welnofen.singers;

final class BlinkRunnableB2 implements Runnable {
	final Audio29528 activity;

	BlinkRunnableB2(Audio29528 audio29528) {
		this.activity = audio29528;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(0);
			} else {
				activity.timeCurrentView.setVisibility(4);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
