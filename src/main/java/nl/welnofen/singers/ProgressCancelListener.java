/*
 * When the screen's progress dialog is cancelled, cancels its running track-info task, clears the
 * task and the pending item on the screen, and removes dialog 3.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
    final Audio29531 activity;

    ProgressCancelListener(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    /**
     * Does nothing without a task. cancel(true) also interrupts the worker thread if it is
     * running.
     */
    public final void onCancel(final DialogInterface dialog)
    {
        if (null != this.activity.trackInfoTask)
        {
            this.activity.trackInfoTask.cancel(true);

            // Cleared after the cancel, so a second cancel of the dialog finds no task and does
            // nothing.
            Audio29531.clearTrackInfoTask(this.activity);
            Audio29531.clearPendingItem(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
