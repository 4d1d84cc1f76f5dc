/*
 * When run, closes dialog 3 on its owner and shows a long toast with the unable_to_get_track_info
 * text; it keeps no other state.
 */
package nl.welnofen.singers;

import android.widget.Toast;

/**
 * A Runnable to report that no track info could be obtained;
 */
final class TrackInfoErrorTaskB implements Runnable {
    final Audio29487 owner;

    TrackInfoErrorTaskB(Audio29487 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
