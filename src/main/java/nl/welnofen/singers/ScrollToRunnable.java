/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0. The offset is read
 * when run executes, not when the runnable is built, so it picks up the latest stored value.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable
{
    final Audio29530 activity;
    final ScrollView scrollView;

    ScrollToRunnable(final Audio29530 enclosing, final ScrollView sv)
    {
        this.activity = enclosing;
        this.scrollView = sv;
    }

    public final void run()
    {
        final int x = 0;
        final int y = this.activity.trackInfoScrollY;

        this.scrollView.scrollTo(x, y);
    }
}
