/*
 * Clears Audio29531's showingTrackInfo when the track info dialog is cancelled, pairing with
 * OkClickListener so the flag drops however the dialog closes.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DialogCancelListenerC implements DialogInterface.OnCancelListener
{
    final Audio29531 activity;

    DialogCancelListenerC(final Audio29531 enclosing)
    {
        this.activity = enclosing;
    }

    /**
     * Cancelling the track info dialog clears showingTrackInfo, the same as a button click.
     */
    public final void onCancel(final DialogInterface dialog)
    {
        this.activity.showingTrackInfo = false;
    }
}
