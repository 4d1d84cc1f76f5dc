/*
 * A click on any button of the attached dialog, whatever its which value, clears showingTrackInfo
 * on the Audio29513 host.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ConfirmFlagListener implements DialogInterface.OnClickListener {

    ConfirmFlagListener(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio29513 audio;
}
