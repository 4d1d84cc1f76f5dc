package nl.welnofen.singers;

import android.view.View;

/**
 * Each run shows or hides currentTimeView of Audio29531 according to cancelRequested, then inverts
 * that field, so a run repeated at intervals makes the time label blink.
 */
final class VisibilityToggleRunnableC implements Runnable
{
    final Audio29531 activity;

    VisibilityToggleRunnableC(final Audio29531 eclosing)
    {
        this.activity = eclosing;
    }

    public final void run()
    {
        if (null != this.activity.currentTimeView)
        {
            if (this.activity.cancelRequested)
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);

            // cancelRequested is inverted only when the view exists, so a run without a view
            // leaves the phase unchanged.
            this.activity.cancelRequested = !this.activity.cancelRequested;
        }
    }
}
