/*
 * Cancelling the attached dialog clears showingTrackInfo on the Audio29513 host. A plain dismiss
 * does not reach this listener, because only cancel events are handled.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class DismissFlagListener implements DialogInterface.OnCancelListener {

    DismissFlagListener(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }

    final Audio29513 audio;
}
