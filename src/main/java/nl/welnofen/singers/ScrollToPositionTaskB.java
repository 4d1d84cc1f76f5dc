/*
 * Scrolls the given ScrollView vertically to the saved mTrackInfoScrollY offset, with the
 * horizontal offset at zero.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToPositionTaskB implements Runnable {
	final Audio29529 audio;
	final ScrollView scrollView;
	
	ScrollToPositionTaskB(Audio29529 a, ScrollView sv) {
		audio = a;
		scrollView = sv;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.mTrackInfoScrollY);
	}
}
