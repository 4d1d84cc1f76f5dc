/*
 * Each run sets currentTimeView visible or invisible from blinkVisible and then inverts the flag,
 * so a run repeated at intervals makes the time label blink.
 */
package nl.welnofen.singers;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable
{
    final Audio29530 activity;

    VisibilityToggleRunnable(final Audio29530 eclosing)
    {
        this.activity = eclosing;
    }

    public final void run()
    {
        if (null != this.activity.currentTimeView)
        {
            if (this.activity.blinkVisible)
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);

            // The flag flips only when the view exists, so runs without a view keep the blink
            // phase unchanged.
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
