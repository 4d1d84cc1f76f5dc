/*
 * Handles cancellation of the track-info progress dialog. If the host still has an info task, it
 * stops that task, clears the host's task and pending item through static helpers, and removes
 * dialog id 3.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

/**
 * Auxiliary listener for the metadata loading progress dialog;
 */
final class CancelTaskListenerB implements DialogInterface.OnCancelListener {
    final Audio29487 owner;

    CancelTaskListenerB(Audio29487 owner) {
        this.owner = owner;
    }

    //called, if user cancels the dialog presented during track info fetch;
    @Override
    public final void onCancel(final DialogInterface dialog) {
        if(this.owner.infoTask != null) {
            // cancel(true) may interrupt the running fetch.
            this.owner.infoTask.cancel(true);
            Audio29487.clearTrackInfoTask(this.owner);
            Audio29487.clearPendingItem(this.owner);
            // removeDialog drops the managed instance, so the next showDialog with this id builds
            // it anew.
            this.owner.removeDialog(3);
        }
    }
}
