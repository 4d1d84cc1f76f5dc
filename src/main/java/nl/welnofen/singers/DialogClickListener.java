package nl.welnofen.singers;

import android.content.DialogInterface;

/**
 * Listener for track-info dialog button;
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio29483 owner;

    /**
     * Every button clears infoDialogShown; the value of which is never examined.
     */
    DialogClickListener(Audio29483 owner) {
        this.owner = owner;
    }

    //called, when user clicks a button in the dialog;
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        //mark the dialog as no longer shown
        this.owner.infoDialogShown = false;
    }
}
