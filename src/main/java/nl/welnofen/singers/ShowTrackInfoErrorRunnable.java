/*
 * Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) with the
 * unable_to_get_track_info text.
 */
package nl.welnofen.singers;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio29514 audioActivity;

    ShowTrackInfoErrorRunnable(Audio29514 audio29514) {
        this.audioActivity = audio29514;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        Toast.makeText(this.audioActivity, R.string.unable_to_get_track_info, 1).show();
    }
}
