/*
 * When run, scrolls the given ScrollView back to the vertical offset stored in the Audio29508
 * host's trackInfoScrollY, with x fixed at 0.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {

    ScrollToPositionTask(Audio29508 host, ScrollView scrollView)
    {
        audio = host;
        view = scrollView;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio29508 audio;
    final ScrollView view;
}
