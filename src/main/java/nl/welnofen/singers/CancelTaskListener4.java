/*
 * When a dialog using this listener is cancelled, cancels the activity's track-info task, stops
 * the load, clears the stored info and removes dialog 3.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskListener4 implements DialogInterface.OnCancelListener
{
    final Audio29530 activity;

    CancelTaskListener4(final Audio29530 enclosing)
    {
        this.activity = enclosing;
    }

    public final void onCancel(final DialogInterface dialog)
    {
        if (null != this.activity.trackInfoTask)
        {
            // cancel(true) may interrupt the running task. The cleanup below runs regardless of
            // cancel's result. With no task, nothing happens and dialog 3 stays.
            this.activity.trackInfoTask.cancel(true);

            this.activity.stopTrackInfoLoad();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
