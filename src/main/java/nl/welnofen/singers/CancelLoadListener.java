/*
 * Cancelling the attached dialog while metadataTask exists interrupts that task, clears the task
 * and the pending item on the Audio29508 host, and removes dialog 3. With no task, nothing
 * happens.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {

    CancelLoadListener(Audio29508 host)
    {
        audio = host;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (audio.metadataTask != null)
        {
            audio.metadataTask.cancel(true);
            Audio29508.clearTrackInfoTask(audio);
            Audio29508.clearPendingItem(audio);
            audio.removeDialog(3);
        }
    }

    final Audio29508 audio;
}
