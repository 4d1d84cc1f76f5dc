/*
 * Scrolls the given ScrollView to x 0 and Audio29519's trackInfoScrollY, which is read when run,
 * not when built.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
	final Audio29519 activity;
	final ScrollView scrollView;

	ScrollToBottomRunnable(Audio29519 audio29519, ScrollView scrollView) {
		this.activity = audio29519;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
