/*
 * Scrolls the given ScrollView to x 0 and Audio29525's trackInfoScrollY, which is read when run,
 * not when built.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToBottomRunnableB implements Runnable {
	final Audio29525 activity;
	final ScrollView scrollView;

	ScrollToBottomRunnableB(Audio29525 audio29525, ScrollView scrollView) {
		this.activity = audio29525;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
