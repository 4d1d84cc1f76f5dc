/*
 * Each run shows timeCurrentView (0 is visible) when dialogPending is true and hides it (4 is
 * invisible) otherwise, then flips dialogPending, so repeated runs make the view blink.
 */
package nl.welnofen.singers;

final class BlinkRunnable5 implements Runnable {
	final Audio29525 activity;

	BlinkRunnable5(Audio29525 audio29525) {
		this.activity = audio29525;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.dialogPending) {
				activity.timeCurrentView.setVisibility(0);
			} else {
				activity.timeCurrentView.setVisibility(4);
			}
			activity.dialogPending = !activity.dialogPending;
		}
	}
}
