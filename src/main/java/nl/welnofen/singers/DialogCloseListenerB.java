/*
 * Keeps Audio29487's infoDialogShown in step with the track-info dialog: one instance serves as
 * both click and cancel listener, and both paths write false.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

/**
 * Listener for the track-info dialog's button and its cancellation;
 */
final class DialogCloseListenerB implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Audio29487 owner;

    DialogCloseListenerB(Audio29487 owner) {
        this.owner = owner;
    }

    //called, when user clicks a button in the dialog;
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        //mark the dialog as no longer shown
        this.owner.infoDialogShown = false;
    }

    //called, when the dialog is cancelled;
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Needed besides onClick because a cancel, e.g. by the back key, closes the dialog without
        // any button being clicked.
        this.owner.infoDialogShown = false;
    }
}
