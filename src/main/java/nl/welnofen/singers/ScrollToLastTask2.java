/*
 * When run, scrolls the given ScrollView back to the vertical offset stored in the Audio29513
 * host's trackInfoScrollY, with x fixed at 0.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToLastTask2 implements Runnable {

    ScrollToLastTask2(Audio29513 host, ScrollView scrollView)
    {
        audio = host;
        view = scrollView;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio29513 audio;
    final ScrollView view;
}
