package nl.welnofen.singers;

import android.widget.Toast;

/**
 * A Runnable to act as error listener;
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio29483 owner;

    TrackInfoErrorTask(Audio29483 owner) {
        this.owner = owner;
    }

    //track info could not be obtained;
    @Override
    public final void run() {
        // Only dialog 3 is removed and a toast is shown; the info fields stay as they are and
        // dialog 2 is not opened.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
