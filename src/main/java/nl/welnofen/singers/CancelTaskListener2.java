/*
 * Cancelling the attached dialog while infoTask exists interrupts the task, runs
 * clearTrackInfoState and resetTrackInfo on the Audio29513 host, and removes dialog 3. With no
 * task, nothing happens.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {

    CancelTaskListener2(Audio29513 host)
    {
        audio = host;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (audio.infoTask != null)
        {
            audio.infoTask.cancel(true);
            Audio29513.clearTrackInfoState(audio);
            Audio29513.resetTrackInfo(audio);
            audio.removeDialog(3);
        }
    }

    final Audio29513 audio;
}
