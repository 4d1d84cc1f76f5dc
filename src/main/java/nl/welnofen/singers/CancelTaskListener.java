package nl.welnofen.singers;

import android.content.DialogInterface;

/**
 * Auxiliary listener for metadata loading progress dialog;
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio29483 owner;

    CancelTaskListener(Audio29483 owner) {
        this.owner = owner;
    }

    //called, if user cancels the dialog presented during track info fetch;
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // With no infoTask nothing happens, and dialog 3 is left open.
        if(this.owner.infoTask != null) {
            // cancel(true) may interrupt the running fetch. The cleanup below runs at once, not
            // when the task actually ends.
            this.owner.infoTask.cancel(true);
            Audio29483.clearTrackInfoTask(this.owner);
            Audio29483.clearPendingItem(this.owner);
            this.owner.removeDialog(3);
        }
    }
}
