/*
 * Scrolls the given ScrollView to x 0 and the y offset trackInfoScrollY holds when run executes,
 * not when the runnable was built.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio29514 audioActivity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio29514 audio29514, ScrollView scrollView) {
        this.audioActivity = audio29514;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audioActivity.trackInfoScrollY);
    }
}
