package nl.welnofen.singers;

import android.content.DialogInterface;

/**
 * Listener for track-info dialog cancellation;
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio29483 owner;

    /**
     * Cancelling here and clicking a button in DialogClickListener both clear infoDialogShown, so
     * either way of closing the info dialog resets it.
     */
    DialogCancelListener(Audio29483 owner) {
        this.owner = owner;
    }

    //called, when the dialog is cancelled;
    @Override
    public final void onCancel(final DialogInterface dialog) {
        //mark the dialog as no longer shown
        this.owner.infoDialogShown = false;
    }
}
