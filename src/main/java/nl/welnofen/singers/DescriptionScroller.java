/*
 * Restores a ScrollView's vertical position from the activity's stored trackInfoScrollY. Both
 * references are fixed at construction.
 */
package nl.welnofen.singers;

import android.widget.ScrollView;

final class DescriptionScroller implements Runnable
{
    final Audio29531 activity;
    final ScrollView scrollView;

    DescriptionScroller(final Audio29531 enclosing, final ScrollView sv)
    {
        this.activity = enclosing;
        this.scrollView = sv;
    }

    /**
     * trackInfoScrollY is read when the runnable runs, not when it is built. x is always 0.
     */
    public final void run()
    {
        // Running it again applies whatever offset is stored at that moment.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
