/*
 * Scrolls the given ScrollView vertically to the saved trackInfoScrollY offset, with the
 * horizontal offset at zero.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
	final Audio29528 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTask2(Audio29528 a, ScrollView sv) {
		audio = a;
		scrollView = sv;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
