/*
 * Clears Audio29531's showingTrackInfo on a button click of the track info dialog;
 * DialogCancelListenerC does the same on cancel, and ItemFailureRunnable sets it.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener
{
    final Audio29531 activity;

    OkClickListener(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    /**
     * Any button clears showingTrackInfo, whatever the choice.
     */
    public final void onClick(final DialogInterface dialog, final int choice)
    {
        this.activity.showingTrackInfo = false;
    }
}
