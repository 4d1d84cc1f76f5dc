/*
 * When the dialog is cancelled while a track info task is stored, this cancels that task and
 * clears the stored task and pending item, then removes dialog 3. With no stored task it does
 * nothing.
 */
package nl.welnofen.singers;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio29514 audioActivity;

    TaskCancelListener(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.audioActivity.trackInfoTask != null) {
            // cancel(true) lets AsyncTask interrupt the thread running the task.
            this.audioActivity.trackInfoTask.cancel(true);
            Audio29514.clearTrackInfoTask(this.audioActivity);
            Audio29514.clearPendingItem(this.audioActivity);
            this.audioActivity.removeDialog(3);
        }
    }
}
