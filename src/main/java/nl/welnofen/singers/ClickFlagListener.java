/*
 * A click on any button of the attached dialog, whatever its which value, clears showingTrackInfo
 * on the Audio29508 host.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener {

    ClickFlagListener(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio29508 audio;
}
