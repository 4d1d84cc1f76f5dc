/*
 * Cancelling the dialog this listener is attached to clears showingTrackInfo on the Audio29508
 * host.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {

    CancelFlagListener(Audio29508 host)
    {
        audio = host;
    }

    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }

    final Audio29508 audio;
}
